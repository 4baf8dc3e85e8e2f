/*
 * One edit applied in place to a list of line items, with access to the plugin log and deps.
 */
package by.pellevan.med.plugins.middleware;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginLog;

import java.util.List;

public interface Command {
    void apply(List<LineItem> lineItems, PluginLog log, PluginDeps deps);
}
