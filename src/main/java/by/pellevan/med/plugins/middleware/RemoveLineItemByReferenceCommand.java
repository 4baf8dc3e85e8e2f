/*
 * Middleware command that removes one given line item from the waterfall list, matching by object
 * identity, so an equal but distinct item stays in the list.
 */
package by.pellevan.med.plugins.middleware;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginLog;

import java.util.List;

public final class RemoveLineItemByReferenceCommand implements Command {
    private final LineItem _lineItem;

    public RemoveLineItemByReferenceCommand(LineItem lineItem) {
        _lineItem = lineItem;
    }

    @Override
    public void apply(List<LineItem> lineItems, PluginLog log, PluginDeps deps) {
        for (int i = 0; i < lineItems.size(); i++) {
            if (lineItems.get(i) == _lineItem) {
                lineItems.remove(i);
                // Only the first identical entry is removed. A miss leaves the list unchanged and
                // is logged as ILLEGAL_STATE.
                return;
            }
        }
        log.logError(_lineItem, ErrorCodes.ILLEGAL_STATE, "RemoveLineItemByReferenceCommand: line item not found");
    }
}
