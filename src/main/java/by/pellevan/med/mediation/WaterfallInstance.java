/*
 * Walks one WaterfallData item by item to find an ad. fetch hands the current line item to the
 * WaterfallHandler; error and no-fill events for that item arrive through the WaterfallBus and
 * advance the index through moveNext, which either fetches the next item or suspends. Suspending
 * marks the instance failed, resets the position to the top and emits a waterfall-failed event.
 * The constructor registers the instance on the bus at FINALIZE priority, and dismiss must be
 * called to unregister it. The resume methods only set the starting position from the walk
 * strategy, optionally using a previous instance's position, and the next fetch starts from there.
 */
package by.pellevan.med.mediation;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;

class WaterfallInstance extends WaterfallBus.Listener {

    private final Registry _registry;
    private final WaterfallData _waterfall;
    private final WaterfallHandler _handler;
    private final WaterfallBus _bus;
    /**
     * Index of the item being fetched or to be fetched next.
     */
    private int _currentIndex = 0;
    /**
     * Index where the current round began; with FullCircle, arriving back here means every item
     * was tried once.
     */
    private int _startAtIndex = 0;
    /**
     * Set by suspend and cleared by resume; a later instance's resume(prev) reads it to decide
     * whether to continue from prev's position.
     */
    private boolean _isFailed = false;


    /**
     * Rejects null or empty waterfalls, so every index from 0 to size minus 1 refers to a real
     * item.
     */
    WaterfallInstance(@Nullable WaterfallData waterfall, WaterfallHandler handler, WaterfallBus bus, Registry registry) {
        if (waterfall == null) {
            throw new IllegalArgumentException("Waterfall is null");
        }

        if (waterfall.isEmpty()) {
            throw new IllegalArgumentException("Waterfall is empty");
        }

        _waterfall = waterfall;
        _handler = handler;
        _bus = bus;
        _registry = registry;
        _bus.addListener(WaterfallBus.PRIORITY_FINALIZE, this);
    }

    /**
     * Does nothing while the handler reports busy; otherwise it starts a round at the current
     * index and remembers that index as its start.
     */
    void fetch() {
        if (_handler.isBusy()) {
            ConsoleLog.log(LogLevel.Warning, "Waterfall is in progress");
            return;
        }

        _startAtIndex = _currentIndex;

        doFetch();
    }

    void dismiss() {
        _bus.removeListener(this);
    }

    /**
     * Advances after the current item fails or is skipped. With 3 items and a round started at
     * index 1, FullCircle visits 1, 2, wraps to 0, and suspends on returning to 1; Bottom visits 1
     * and 2 and suspends when the index reaches 3, so index 0 is not tried in that round.
     */
    private void moveNext() {
        _currentIndex++;

        if (_currentIndex >= _waterfall.size()) {
            if (_waterfall.getWalkStrategy().getSuspendType() == WalkStrategy.SuspendType.Bottom) {
                suspend();
                return;
            } else {
                _currentIndex = 0;
            }
        }

        // The end check runs first, so with Bottom the index never wraps and this start comparison
        // cannot end the round.
        if (_currentIndex == _startAtIndex && _waterfall.getWalkStrategy().getSuspendType() == WalkStrategy.SuspendType.FullCircle) {
            suspend();
        } else {
            doFetch();
        }
    }

    /**
     * Resets to the top before emitting, so a later fetch without a resume starts from index 0.
     * The failure event itself is delivered later through the bus handler.
     */
    private void suspend() {
        _isFailed = true;
        resumeFromTopItem();
        _bus.emitWaterfallFailed(_waterfall.getId(), ErrorCodes.WATERFALL_NOFILL, String.format("Waterfall %s is over and no ads found", _waterfall.getId()));
    }

    /**
     * Fetches the current item only if its network plugin is initializing or initialized and Mode
     * does not skip it; every other case moves on at once. Skips call moveNext directly, which
     * calls back here, so each consecutive skipped item adds one level to the call stack.
     */
    private void doFetch() {
        LineItem lineItem = _waterfall.getLineItem(_currentIndex);
        InitManager.PluginState pluginState = _registry.initManager.getPluginState(lineItem.getNetwork());
        switch (pluginState) {
            case Idle: {
                // An idle plugin either triggers a config query or is logged as not initialized;
                // the item is skipped in both cases.
                if (_registry.initManager.shouldQueryNewConfig(lineItem.getNetwork())) {
                    _registry.initManager.queryNewConfig(lineItem.getNetwork());
                } else {
                    _registry.serverLog.logError(lineItem, ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
                        String.format("Plugin %s for lineitem %s is not initialized", lineItem.getNetwork().toString(), lineItem.getId())
                    );
                }
                moveNext();
                break;
            }
            case Error: {
                ConsoleLog.log(LogLevel.Error, String.format("Can't fetch lineitem %s. Plugin %s is in erroneous state",
                    lineItem.getId(),
                    lineItem.getNetwork().toString())
                );
                moveNext();
                break;
            }
            case Initing:
            case Initialized: {
                if (Mode.shouldSkipLineItem(lineItem)) {
                    moveNext();
                    return;
                }

                handleFetch(lineItem);
                break;
            }
            default:
                // Reached for a plugin state this switch does not handle; it throws instead of
                // silently skipping the item.
                throw new IllegalStateException(String.format("Unknown state %s of plugin %s", pluginState.toString(), lineItem.getNetwork().toString()));
        }
    }

    private void handleFetch(LineItem lineItem) {
        _handler.fetch(lineItem);
    }

    /**
     * Returns null when the index is outside the list; callers treat that as no current item.
     */
    @Nullable
    private LineItem getCurrentItem() {
        if (_currentIndex < 0 || _currentIndex >= _waterfall.size()) {
            return null;
        }

        return _waterfall.getLineItem(_currentIndex);
    }

    /**
     * Only an error for the item this instance is currently fetching advances the walk; events for
     * other waterfalls' items or earlier items are ignored.
     */
    @Override
    public void onItemError(LineItem lineItem, int errorCode, String errorMessage) {
        if (isCurrentItem(lineItem)) {
            moveNext();
        }
    }

    @Override
    public void onItemNoFill(LineItem lineItem) {
        if (isCurrentItem(lineItem)) {
            moveNext();
        }
    }

    /**
     * Matches by line item id, not by object identity.
     */
    private boolean isCurrentItem(LineItem lineItem) {
        LineItem item = getCurrentItem();
        return item != null && lineItem.getId().equals(item.getId());
    }

    /**
     * Chooses where this instance starts after a previous instance. FromLatestItem continues at
     * the item prev was on, located here by id, and falls back to the top if prev failed, had no
     * current item, or that id is not in this waterfall. FromSpecificItem starts at the configured
     * item, or the top if it is not found.
     */
    void resume(WaterfallInstance prevWaterfall) {
        _isFailed = false;
        WalkStrategy walkStrategy = _waterfall.getWalkStrategy();

        switch (walkStrategy.getResumeType()) {
            case FromLatestItem:
                if (prevWaterfall.isFailed()) {
                    resumeFromTopItem();
                } else {
                    resumeFromLatestItem(prevWaterfall);
                }
                break;
            case FromTopItem:
                resumeFromTopItem();
                break;
            case FromSpecificItem:
                resumeFromItem(walkStrategy.getFromItemId());
                break;
            default:
                _registry.serverLog.logError(ErrorCodes.UNKNOWN_ENUM_VALUE, String.format("Unknown ResumeType %s", walkStrategy.getResumeType().toString()));
                resumeFromTopItem();
        }
    }

    /**
     * Chooses where this same instance restarts. FromLatestItem keeps the current position.
     * FromSpecificItem goes to the top only when the configured item is the first one; otherwise
     * it keeps the current position too.
     */
    void resume() {
        _isFailed = false;
        WalkStrategy walkStrategy = _waterfall.getWalkStrategy();
        switch (walkStrategy.getResumeType()) {
            case FromLatestItem:
                resumeFromCurrentItem();
                break;
            case FromTopItem:
                resumeFromTopItem();
                break;
            case FromSpecificItem:
                if (_waterfall.getLineItem(0).getId().equals(walkStrategy.getFromItemId())) {
                    resumeFromTopItem();
                } else {
                    resumeFromCurrentItem();
                }
                break;
            default:
                _registry.serverLog.logError(ErrorCodes.UNKNOWN_ENUM_VALUE, String.format("Unknown ResumeType %s", walkStrategy.getResumeType().toString()));
                resumeFromTopItem();
        }
    }

    /**
     * Wraps an out-of-range index to 0 and starts the next round from the kept position.
     */
    private void resumeFromCurrentItem() {
        if (_currentIndex >= _waterfall.size()) {
            _currentIndex = 0;
        }
        _startAtIndex = _currentIndex;
    }

    /**
     * Takes the first item with a matching id and starts the round there; if no item matches, it
     * starts from the top.
     */
    private void resumeFromItem(String itemId) {
        for (int i = 0; i < _waterfall.size(); i++) {
            if (_waterfall.getLineItem(i).getId().equals(itemId)) {
                _currentIndex = i;
                _startAtIndex = i;
                return;
            }
        }

        resumeFromTopItem();
    }

    private void resumeFromLatestItem(WaterfallInstance prevWaterfall) {
        LineItem item = prevWaterfall.getCurrentItem();
        if (item == null) {
            resumeFromTopItem();
            return;
        }

        resumeFromItem(item.getId());
    }

    private void resumeFromTopItem() {
        _currentIndex = 0;
        _startAtIndex = 0;
    }

    /**
     * Read on a different instance by resume(prev); private access is allowed because both are
     * WaterfallInstance.
     */
    private boolean isFailed() {
        return _isFailed;
    }
}
