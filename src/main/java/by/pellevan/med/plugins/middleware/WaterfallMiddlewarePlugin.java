/*
 * Hook that receives a waterfall together with a CommandBuffer to which it adds commands. Its
 * factory gets the plugin deps and an RTB listener.
 */
package by.pellevan.med.plugins.middleware;

import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.plugins.ClientRtbListener;
import by.pellevan.med.plugins.PluginDeps;

public interface WaterfallMiddlewarePlugin {

    void modifyWaterfall(WaterfallData waterfall, CommandBuffer commands);

    interface Factory {
        WaterfallMiddlewarePlugin create(PluginDeps deps, ClientRtbListener rtbListener);
    }

    /**
     * Always returns null, so no middleware is created.
     */
    WaterfallMiddlewarePlugin.Factory NONE = new WaterfallMiddlewarePlugin.Factory() {
        @Override public WaterfallMiddlewarePlugin create(PluginDeps deps, ClientRtbListener rtbListener) { return null; }
    };

}
