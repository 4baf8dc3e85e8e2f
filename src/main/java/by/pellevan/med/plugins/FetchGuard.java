/*
 * One-shot timeout around a plugin fetch. The constructor refreshes privacy state and schedules
 * the timeout on the registry handler at once. Unless dismiss comes first, the timeout reports
 * PLUGIN_FETCH_GUARD_ERROR to the listener exactly once.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;

import java.util.Locale;

public final class FetchGuard {

    public interface Listener {
        void onFetchTimeout(int errorCode, String errorMessage);
    }

    /**
     * In milliseconds: 30 seconds for non-banner ad types and 10 seconds for banners.
     */
    private static final long FETCH_TIMEOUT = 30000;
    private static final long BANNER_FETCH_TIMEOUT = 10000;

    private boolean _dismissed = false;
    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            // The flag covers a run that already started before dismiss removed the callbacks. The
            // runnable also dismisses itself, so it reports at most once.
            if (_dismissed) return;

            dismiss();
            // For a banner line item the message says it wasn't loaded in 10000 millis, followed
            // by the line item.
            final String error = String.format(Locale.ENGLISH,
                    "Plugin %s wasn't loaded in %d millis. %s",
                    _lineItem.getNetwork().toString(), getFetchTimeout(), _lineItem.toString());
            _listener.onFetchTimeout(ErrorCodes.PLUGIN_FETCH_GUARD_ERROR, error);
        }
    };

    private final LineItem _lineItem;
    private final Registry _registry;
    private final Listener _listener;

    public FetchGuard(LineItem lineItem, Registry registry, Listener listener) {
        _lineItem = lineItem;
        _registry = registry;
        _listener = listener;

        _registry.privacy.refresh();
        _registry.handler.postDelayed(_timeout, getFetchTimeout());
    }

    public void dismiss() {
        _dismissed = true;
        _registry.handler.removeCallbacks(_timeout);
    }

    private long getFetchTimeout() {
        return _lineItem.getAdType() == AdType.Banner ? BANNER_FETCH_TIMEOUT : FETCH_TIMEOUT;
    }
}
