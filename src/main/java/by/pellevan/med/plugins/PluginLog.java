/*
 * Logging contract for plugins, with event, error and exception reports, each addressed to either
 * a whole network or one line item.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;

public interface PluginLog {
    void logEvent(PluginNetwork network, String event);

    void logEvent(LineItem lineItem, String event);

    void logError(PluginNetwork network, int code, String message);

    void logError(LineItem lineItem, int code, String message);

    void logException(PluginNetwork network, Throwable e, String location);

    void logException(LineItem lineItem, Throwable e, String location);

}
