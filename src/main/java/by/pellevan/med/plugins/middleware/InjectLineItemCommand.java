/*
 * Inserts one line item into a list ordered by descending CPM and keeps that order.
 */
package by.pellevan.med.plugins.middleware;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginLog;

import java.util.List;

public final class InjectLineItemCommand implements Command {
    private final LineItem _lineItem;

    public InjectLineItemCommand(LineItem lineItem) {
        _lineItem = lineItem;
    }

    @Override
    public void apply(List<LineItem> lineItems, PluginLog log, PluginDeps deps) {
        int i = 0;
        // Skips every item whose CPM is greater than or equal, so ties go after the existing
        // items. For example, injecting CPM 3 into 5, 3, 3, 1 gives index 3; an empty list gives
        // index 0.
        while (i < lineItems.size() && lineItems.get(i).getCpm() >= _lineItem.getCpm()) {
            i++;
        }
        lineItems.add(i, _lineItem);
    }
}
