/*
 * Bundles the services handed to plugin factories: privacy, a context reference, the med and main
 * handlers, logging, activity lifecycle and connectivity. Every field is final and assigned once
 * in the constructor, so one instance can serve every plugin created from it.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.async.MainHandler;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.common.ContextReference;

public final class PluginDeps {
    public final PluginPrivacy privacy;
    public final ContextReference contextReference;
    public final MedHandler handler;
    public final MainHandler mainHandler;
    public final PluginLog log;
    public final PluginActLifecycle lifecycle;
    public final PluginConnectivity connectivity;

    public PluginDeps(
            PluginPrivacy privacy,
            ContextReference contextReference,
            MedHandler handler,
            MainHandler mainHandler,
            PluginLog log,
            PluginActLifecycle lifecycle,
            PluginConnectivity connectivity
    ) {
        this.privacy = privacy;
        this.contextReference = contextReference;
        this.handler = handler;
        this.mainHandler = mainHandler;
        this.log = log;
        this.lifecycle = lifecycle;
        this.connectivity = connectivity;
    }
}
