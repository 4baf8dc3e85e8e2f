/*
 * Watches one line item's show using the plugin's callbacks and the app's foreground state, and
 * reports a stuck show through Listener. The constructor arms a 10-second show timeout and a ping
 * whose gap keeps growing; show-start, reward and dismiss stop the ping. The state only moves
 * forward through WaitingForShow, WaitingForPause, WaitingForResume, WaitingForDismiss and
 * Dismissed, driven by the callbacks and by onPause/onResume from the registry lifecycle. Entering
 * WaitingForDismiss arms a 3-second close timeout. Callbacks that repeat or come out of order are
 * logged as plugin implementation errors, not thrown, and all timers share registry.handler.
 */
package by.pellevan.med.plugins;

import android.app.Activity;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;

import java.util.HashSet;
import java.util.Locale;

final class ShowGuard implements PluginActLifecycle.Listener
{
    /**
     * onShowError means the ad never started, or closed late without having started or rewarded;
     * onForceDismiss means a started or rewarded ad did not close in time.
     */
    public interface Listener
    {
        void onShowError(int errorCode, @NonNull String description);
        void onForceDismiss();
    }

    /**
     * The first ping fires after 4 s and each later gap is one base interval longer, so pings land
     * at about 4, 12, 24, 40, 60, 84 and 112 s.
     */
    private static final long PING_NOT_RESPONSE_BASE_INTERVAL_MS = 4 * 1000;
    /**
     * Pings switch to the freeze code once 90 s have passed since the ping started; on the
     * schedule above that first happens at the ping near 112 s.
     */
    private static final long FREEZE_TIMEOUT_MS = 90 * 1000;

    private static final long MAX_SHOW_DELAY_MS = 10 * 1000;
    private static final long MAX_CLOSE_DELAY_MS = 3 * 1000;

    /**
     * These networks may skip the show-start callback, so a missing start from them is logged with
     * the EVENT code instead of UNEXPECTED_STATE.
     */
    private final static HashSet<PluginNetwork> _noShowStartedNetworks = new HashSet<PluginNetwork>()
    {{
        add(PluginNetwork.UnityAds);
        add(PluginNetwork.Facebook);
    }};

    /**
     * Declaration order matters: the compareTo checks treat later constants as further along, so
     * any new state must be placed in flow order.
     */
    private enum State
    {
        WaitingForShow,
        WaitingForPause,
        WaitingForResume,
        WaitingForDismiss,
        Dismissed
    }

    @NonNull
    private final LineItem _lineItem;

    @NonNull
    private final Registry _registry;

    @NonNull
    private final Listener _listener;

    @NonNull
    private State _state = State.WaitingForShow;

    /**
     * These flags record which callbacks have arrived, apart from the state, so that duplicates
     * and out-of-order calls can be logged.
     */
    private boolean _wasShowRequested = false;
    private boolean _wasAdStarted = false;
    private boolean _wasRewarded = false;

    ShowGuard(@NonNull LineItem lineItem,
              @NonNull Registry registry,
              @NonNull Listener listener)
    {
        _lineItem = lineItem;
        _registry = registry;
        _listener = listener;
        // Only cancelAllTimers removes this timeout, so it still fires in WaitingForPause if no
        // pause arrives within 10 s.
        _registry.handler.postDelayed(_showError, MAX_SHOW_DELAY_MS);
        pingPluginDoesNotResponse();
    }

    /**
     * Stops lifecycle events, both timeouts and the ping; each timeout runnable checks the state
     * first, so a late run does nothing after this.
     */
    void dismiss()
    {
        _state = State.Dismissed;
        _registry.lifecycle.removeListener(this);
        cancelAllTimers();
        stopPingPluginDoesNotResponse();
    }

    /**
     * Only records the request and logs misuse; it changes no state and leaves the ping running.
     */
    public void onAdShowRequested()
    {
        // A repeat returns early, so the checks below are logged only for the first call.
        if (_wasShowRequested) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdShowRequested was called twice");
            return;
        }
        _wasShowRequested = true;

        if (_state != State.WaitingForShow) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, String.format("ShowGuard.onAdShowRequested was called in %s state", _state.toString()));
        }

        if (_wasAdStarted) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdShowRequested was called after ShowGuard.onAdShowStarted");
        }

        if (_wasRewarded) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdShowRequested was called after ShowGuard.onAdRewarded");
        }
    }

    void onAdShowStarted()
    {
        // Any start report stops the ping, even one that is then rejected as a duplicate, as
        // coming after a reward or as coming after dismiss.
        stopPingPluginDoesNotResponse();

        if (_wasAdStarted) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdShowStarted was called twice");
            return;
        }

        if (_wasRewarded) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdShowStarted was called after ShowGuard.onAdRewarded");
            return;
        }

        if(_state == State.Dismissed) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdShowStarted was called after dismiss");
            return;
        }

        // This is set before the remaining checks, so a start that arrives in WaitingForDismiss
        // still counts toward forceClose.
        _wasAdStarted = true;

        if (!_wasShowRequested) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdShowStarted was called without calling to ShowGuard.onAdShowRequested");
        }

        // Dismissed was already rejected above, so this catches a start that arrives after a
        // reward has moved the state to WaitingForDismiss.
        if (_state.compareTo(State.WaitingForDismiss) >= 0) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, String.format("ShowGuard.onAdShowStarted was called in %s state", _state.toString()));
            return;
        }

        // Lifecycle events are needed from here on: onPause moves WaitingForPause forward and
        // onResume moves WaitingForResume forward.
        _registry.lifecycle.addListener(this);
        if (_registry.lifecycle.isInForeground()) {
            _state = State.WaitingForPause;
        } else {
            // If the app is in background at start, the show timeout is dropped and the close is
            // timed only after the app resumes.
            cancelAllTimers();
            _state = State.WaitingForResume;
        }
    }

    void onAdRewarded()
    {
        stopPingPluginDoesNotResponse();

        if (_wasRewarded) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdRewarded was called twice");
            return;
        }

        if(_state == State.Dismissed) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdRewarded was called after dismiss");
            return;
        }

        _wasRewarded = true;

        if (!_wasShowRequested) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdRewarded was called without calling to ShowGuard.onAdShowRequested");
        }

        if (!_wasAdStarted) {
            // Some networks never report show start, so it is not an error for them
            int answerErrorCode;
            if (_noShowStartedNetworks.contains(_lineItem.getNetwork())) {
                answerErrorCode = ErrorCodes.EVENT;
            } else {
                answerErrorCode = ErrorCodes.UNEXPECTED_STATE;
            }
            log(answerErrorCode, String.format("ShowGuard.onAdRewarded was called without calling to ShowGuard.onAdShowStarted. Now in %s",
                    _registry.lifecycle.isInForeground() ? "foreground" : "background"));
        }

        // The close timeout is already running, and a reward does not restart it.
        if (_state == State.WaitingForDismiss) {
            return;
        }

        if (_state.compareTo(State.WaitingForDismiss) > 0) {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, String.format("ShowGuard.onAdRewarded was called in %s state", _state.toString()));
            return;
        }

        // From WaitingForShow, WaitingForPause or WaitingForResume, a reward in foreground starts
        // the 3 s close timeout now, while in background the timeout waits for onResume.
        if (_registry.lifecycle.isInForeground()) {
            startWaitingForDismiss();
        } else {
            startWaitingForResume();
        }
    }

    void onAdDismissed()
    {
        // Dismissal is always accepted: the checks below only log, and dismiss runs even on a
        // repeated call.
        stopPingPluginDoesNotResponse();

        if (_state != State.Dismissed) {
            if (!_wasShowRequested) {
                log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdDismissed was called without calling to ShowGuard.onAdShowRequested");
            }

            if (!_wasAdStarted) {
                int answerErrorCode;
                if (_noShowStartedNetworks.contains(_lineItem.getNetwork())) {
                    answerErrorCode = ErrorCodes.EVENT;
                } else {
                    answerErrorCode = ErrorCodes.UNEXPECTED_STATE;
                }
                log(answerErrorCode, "ShowGuard.onAdDismissed was called without calling to ShowGuard.onAdShowStarted");
            }
        } else {
            log(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, "ShowGuard.onAdDismissed was called after dismiss");
        }

        dismiss();
    }

    private void cancelAllTimers()
    {
        _registry.handler.removeCallbacks(_showError);
        _registry.handler.removeCallbacks(_closeWithError);
    }

    /**
     * Fires 10 s after construction unless cancelled, and acts only in WaitingForShow or
     * WaitingForPause, that is before any pause, resume or reward has moved the state on.
     */
    private final Runnable _showError = new Runnable()
    {
        @Override
        public void run()
        {
            if (_state.compareTo(State.WaitingForResume) >= 0) {return;}
            // In foreground a missing start counts as a failed show; in background it is not, and
            // the guard waits for resume instead.
            if (_registry.lifecycle.isInForeground()) {
                // Dismiss comes first so the state is final before the listener is told.
                dismiss();
                String errorMessage = getLogMessage(String.format(Locale.ENGLISH, "didn't start showing. Dismissing. Timeout %d millis", MAX_SHOW_DELAY_MS));
                _registry.serverLog.logError(_lineItem, ErrorCodes.PLUGIN_SHOW_GUARD_ERROR, errorMessage);
                _listener.onShowError(ErrorCodes.PLUGIN_SHOW_GUARD_ERROR, errorMessage);
            } else {
                log(ErrorCodes.PLUGIN_SHOW_GUARD_PING, String.format(Locale.ENGLISH, "didn't start showing. Waiting. Timeout %d millis", MAX_SHOW_DELAY_MS));
                startWaitingForResume();
            }
        }
    };

    /**
     * Fires 3 s after WaitingForDismiss is entered; the state check makes a stale run do nothing.
     */
    private final Runnable _closeWithError = new Runnable()
    {
        @Override
        public void run()
        {
            if (_state != State.WaitingForDismiss) {return;}
            dismiss();
            // An ad that started or paid a reward is closed by force; one that did neither is
            // reported as a show error.
            boolean forceClose = _wasAdStarted || _wasRewarded;
            int errorCode = forceClose ? ErrorCodes.PLUGIN_SHOW_GUARD_PING : ErrorCodes.PLUGIN_SHOW_GUARD_ERROR;
            String message = getLogMessage(String.format(Locale.ENGLISH,
                    "didn't close. %s. Timeout %d millis.",
                    forceClose ? "Closing" : "With error",
                    MAX_CLOSE_DELAY_MS));
            _registry.serverLog.logError(_lineItem, errorCode, message);
            if (forceClose) {
                _listener.onForceDismiss();
            } else {
                _listener.onShowError(errorCode, message);
            }
        }
    };

    @Override
    public void onPause(@NonNull Activity activity)
    {
        // A pause while in WaitingForPause moves the guard on to wait for resume; pauses in any
        // other state are ignored.
        if (_state == State.WaitingForPause) {
            startWaitingForResume();
        }
    }

    @Override
    public void onResume(@NonNull Activity activity)
    {
        // A resume while in WaitingForResume is treated as the ad ending, so the close timeout
        // starts.
        if (_state == State.WaitingForResume) {
            startWaitingForDismiss();
        }
    }

    /**
     * Cancels both timeouts so that nothing fires while waiting; if called in foreground it logs
     * but still goes ahead.
     */
    private void startWaitingForResume()
    {
        if (_registry.lifecycle.isInForeground()) {
            _registry.serverLog.logError(_lineItem, ErrorCodes.ILLEGAL_STATE, "Call to ShowGuard.startWaitingForResume while app is in foreground");
        }
        cancelAllTimers();
        _state = State.WaitingForResume;
        _registry.lifecycle.addListener(this);
    }

    /**
     * Replaces any pending timeout with the 3 s close timeout; if called in background it logs but
     * still goes ahead.
     */
    private void startWaitingForDismiss()
    {
        if (!_registry.lifecycle.isInForeground()) {
            _registry.serverLog.logError(_lineItem, ErrorCodes.ILLEGAL_STATE, "Call to ShowGuard.startWaitingForDismiss while app is in background");
        }
        cancelAllTimers();
        _state = State.WaitingForDismiss;
        _registry.handler.postDelayed(_closeWithError, MAX_CLOSE_DELAY_MS);
    }

    /**
     * _pingStartedAt is the start point for elapsed time, _pingCount scales the next gap, and
     * _freezed makes the FREEZE entry log only once.
     */
    private long _pingStartedAt;
    private int _pingCount = 1;
    private boolean _freezed = false;
    private final Runnable _pingPluginDoesNotResponse = new Runnable()
    {
        @Override
        public void run()
        {
            // The count goes up before rescheduling, so after the first ping it is 2 and the next
            // gap is 8 s, then 12 s, and so on.
            ++_pingCount;
            long notResponseElapsedTime = SystemClock.elapsedRealtime() - _pingStartedAt;

            boolean frozen = notResponseElapsedTime >= FREEZE_TIMEOUT_MS;
            int errorCode = frozen ? ErrorCodes.PLUGIN_SHOW_GUARD_FREEZE_PING : ErrorCodes.PLUGIN_SHOW_GUARD_PING;
            // The one-time FREEZE entry is added on top of the FREEZE_PING entry that is logged
            // below on every ping.
            if (errorCode == ErrorCodes.PLUGIN_SHOW_GUARD_FREEZE_PING && !_freezed) {
                _freezed = true;
                log(ErrorCodes.PLUGIN_SHOW_GUARD_FREEZE, String.format(Locale.ENGLISH, "isn't responding for %d millis", notResponseElapsedTime));
            }
            log(errorCode, String.format(Locale.ENGLISH, "isn't responding for %d millis", notResponseElapsedTime));

            // The ping reschedules itself until stopPingPluginDoesNotResponse or dismiss removes
            // it.
            _registry.handler.postDelayed(this, getPingInterval());
        }
    };

    // The interval grows with each ping
    private long getPingInterval()
    {
        return _pingCount * PING_NOT_RESPONSE_BASE_INTERVAL_MS;
    }

    private void pingPluginDoesNotResponse()
    {
        // Called only from the constructor, so elapsed time counts from when the guard was
        // created.
        _pingStartedAt = SystemClock.elapsedRealtime();
        _registry.handler.postDelayed(_pingPluginDoesNotResponse, getPingInterval());
    }

    private void stopPingPluginDoesNotResponse()
    {
        _registry.handler.removeCallbacks(_pingPluginDoesNotResponse);
    }

    private void log(int errorCode, @NonNull String message)
    {
        _registry.serverLog.logError(_lineItem, errorCode, getLogMessage(message));
    }

    /**
     * Puts the network first and the line item last, so every log entry names its source.
     */
    private String getLogMessage(@NonNull String message)
    {
        return String.format(Locale.ENGLISH, "Plugin %s %s (%s)",
                _lineItem.getNetwork().toString(),
                message,
                _lineItem.toString());
    }
}
