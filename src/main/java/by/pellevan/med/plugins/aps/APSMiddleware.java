/*
 * Acts as waterfall middleware that swaps every APS line item for the one the shared APS ad
 * service returns for it, and serves as its own factory. create passes the plugin dependencies and
 * RTB listener to the ad service and returns this same instance, so the service is set up before
 * modifyWaterfall uses it.
 */
package by.pellevan.med.plugins.aps;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.plugins.ClientRtbListener;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.middleware.CommandBuffer;
import by.pellevan.med.plugins.middleware.InjectLineItemCommand;
import by.pellevan.med.plugins.middleware.RemoveLineItemByReferenceCommand;
import by.pellevan.med.plugins.middleware.WaterfallMiddlewarePlugin;

final class APSMiddleware
        implements WaterfallMiddlewarePlugin,
                WaterfallMiddlewarePlugin.Factory {

    private final APSAdService _adService;

    APSMiddleware(APSAdService adService) {
        _adService = adService;
    }

    @Override
    public void modifyWaterfall(WaterfallData waterfall, CommandBuffer commands) {
        // The loop only queues commands and does not change the waterfall itself, so size() and
        // the indices stay stable while it runs.
        for(int i = 0; i < waterfall.size(); i++) {
            final LineItem lineItem = waterfall.getLineItem(i);
            if(lineItem.getNetwork() == PluginNetwork.APS) {
                // Removal of the original APS entry is queued even when no replacement comes back;
                // a null result leaves the waterfall without it.
                commands.addCommand(new RemoveLineItemByReferenceCommand(lineItem));

                final LineItem newLi = _adService.getLineItem(lineItem);
                if(newLi != null) {
                    commands.addCommand(new InjectLineItemCommand(newLi));
                }
            }
        }
    }

    @Override
    public WaterfallMiddlewarePlugin create(PluginDeps deps, final ClientRtbListener rtbListener) {
        _adService.setup(deps, rtbListener);
        return this;
    }

}
