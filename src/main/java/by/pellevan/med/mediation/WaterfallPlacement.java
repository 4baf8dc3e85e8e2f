/*
 * Keeps one active waterfall instance for a single waterfall id and restarts loading when fetch is
 * called. fetch waits on the config's fresh-waterfall callback, checks the waterfall config
 * against the handler, and then either starts a first instance, keeps the current one or swaps in
 * a new one before fetching. _waterfall is the only state shared between fetch and stopFetching.
 */
package by.pellevan.med.mediation;

import androidx.annotation.NonNull;

import by.pellevan.med.LogLevel;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;

public final class WaterfallPlacement {

    /**
     * Null until a fetch succeeds for the first time, and null again after stopFetching; fetch
     * uses it to choose between the first-fetch path and the refresh path.
     */
    private WaterfallInstance _waterfall;

    private final String _waterfallId;
    private final WaterfallHandler _handler;
    private final WaterfallBus _bus;
    private final Registry _reg;

    public WaterfallPlacement(@NonNull String waterfallId, WaterfallHandler handler, WaterfallBus bus, Registry reg) {
        _waterfallId = waterfallId;
        _handler = handler;
        _reg = reg;

        _bus = bus;
    }

    public String getWaterfallId() {
        return _waterfallId;
    }

    public void fetch() {
        _reg.config.runWithFreshWaterfall(_waterfallId, new Runnable() {
            @Override
            public void run() {
                if (_handler.isBusy()) {
                    ConsoleLog.log(LogLevel.Info, "Already fetching ads");
                    return;
                }

                // status becomes 1 only when the config exists, is not empty and has the handler's
                // ad type. For any other outcome, errorCode and error hold the first check that
                // failed.
                int status = 0;
                String error = null;
                int errorCode = 0;
                WaterfallData waterfall = _reg.config.getWaterfallDataForId(_waterfallId);
                if (waterfall == null) {
                    errorCode = ErrorCodes.WATERFALL_MISSING_CONFIG;
                    error = String.format("Can't fetch waterfall %s. Waterfall is null", _waterfallId);
                } else {
                    if (waterfall.isEmpty()) {
                        errorCode = ErrorCodes.WATERFALL_EMPTY;
                        error = String.format("Can't fetch waterfall %s. Waterfall is empty", _waterfallId);
                    } else if (waterfall.getAdType() != _handler.getAdType()) {
                        errorCode = ErrorCodes.WATERFALL_ADTYPE_MISMATCH;
                        error = String.format("Can't fetch waterfall %s. AdType %s is required by Handler, but waterfall has AdType %s", _waterfallId, _handler.getAdType().toString(), waterfall.getAdType().toString());
                    } else {
                        status = 1;
                    }
                }
                // With no current instance, a bad config is reported on the bus as a failure and
                // nothing is fetched.
                if (_waterfall == null) {
                    if (status == 0) {
                        _bus.emitWaterfallFailed(_waterfallId, errorCode, error);
                        return;
                    }
                    _waterfall = new WaterfallInstance(waterfall, _handler, _bus, _reg);
                } else {
                    // When an instance already runs, a bad refreshed config goes only to the
                    // server log, and the old instance resumes with its previous data.
                    if (status == 0) {
                        _reg.serverLog.logError(errorCode, error);
                        _waterfall.resume();
                    } else {
                        // The new instance receives the old one before the old one is dismissed
                        // and replaced. Reversing these steps would hand resume an already
                        // dismissed instance.
                        WaterfallInstance newWaterfall = new WaterfallInstance(waterfall, _handler, _bus, _reg);
                        newWaterfall.resume(_waterfall);
                        _waterfall.dismiss();
                        _waterfall = newWaterfall;
                    }
                }
                _waterfall.fetch();
            }
        });
    }

    public void stopFetching() {
        // Clearing _waterfall here means the next fetch takes the first-fetch path, so a bad
        // config then emits a failure event.
        _handler.reset();
        if (_waterfall != null) {
            _waterfall.dismiss();
            _waterfall = null;
        }
    }
}
