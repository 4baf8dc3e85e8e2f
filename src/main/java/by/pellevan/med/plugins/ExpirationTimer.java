/*
 * Supplies the action for a real-time timer over one line item: invokeActions tells each
 * registered callback that the line item timed out.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.AbstractRealTimer;

import java.util.ArrayList;

public final class ExpirationTimer extends AbstractRealTimer<ExpirationTimer.Callback> {

    private final LineItem _lineItem;
    private final PluginDeps _deps;

    public ExpirationTimer(final LineItem lineItem, final PluginDeps deps, long timeout) {
        super(deps, timeout, null);

        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    protected void invokeActions() {
        // Iterates a copy, so callbacks that change the callback list during dispatch cannot
        // disturb the loop. A throwing callback is logged under its class name, and the rest still
        // run.
        for (Callback callback : new ArrayList<>(_callbacks)) {
            try {
                callback.onTimeout(_lineItem, this);
            } catch (Exception e) {
                _deps.log.logException(_lineItem, e, callback.getClass().getSimpleName());
            }
        }
    }

    public interface Callback {

        /**
         * Called when lineItem expiration time has passed.
         * @param lineItem an expired lineItem
         */
        void onTimeout(LineItem lineItem, ExpirationTimer expirationTimer);

    }

}
