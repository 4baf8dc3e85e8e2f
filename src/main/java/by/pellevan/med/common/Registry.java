/*
 * Builds and wires the shared services that the placement code reaches through one object. The
 * constructor starts one background HandlerThread, whose looper backs both the server log and the
 * work handler. Creation order follows dependencies: the server log comes before the server
 * facade, the middleware before config, and config before privacy. Every field is final and set
 * once here.
 */
package by.pellevan.med.common;

import android.os.HandlerThread;

import by.pellevan.med.async.Connectivity;
import by.pellevan.med.async.MainHandler;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.config.Config;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.network.RequestDataSource;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.WaterfallMiddleware;
import by.pellevan.med.privacy.Privacy;
import by.pellevan.med.rtb.RtbManager;

public final class Registry {

    public final ContextReference contextReference;
    public final MainHandler mainHandler;
    public final MedHandler handler;
    public final Config config;
    public final InitManager initManager;

    public final ServerFacade server;
    public final Privacy privacy;
    public final RtbManager rtbManager;
    public final ServerLog serverLog;
    public final WaterfallMiddleware waterfallMiddleware;

    public final Connectivity connectivity;
    public final ActLifecycle lifecycle;
    public final PluginDeps pluginDeps;

    private final HandlerThread thread;

    public Registry(ContextReference contextReference, RequestDataSource requestDataSource) {
        thread = new HandlerThread("SayMedThread");
        // Starting the thread first matters, because HandlerThread.getLooper() blocks until the
        // thread's looper exists.
        thread.start();

        this.contextReference = contextReference;

        serverLog = new ServerLog(thread.getLooper());
        server = new ServerFacade(requestDataSource, serverLog, this);
        // The log and the facade need each other, so the facade is given to the log after both
        // exist.
        serverLog.setServerFacade(server);

        mainHandler = new MainHandler(serverLog);
        handler = new MedHandler(thread.getLooper(), serverLog);

        lifecycle = new ActLifecycle(contextReference);
        waterfallMiddleware = new WaterfallMiddleware(this);
        config  = new Config(serverLog, waterfallMiddleware);
        initManager = new InitManager(this);
        privacy = new Privacy(config, serverLog, this);

        connectivity = new Connectivity(handler, serverLog);
        rtbManager = new RtbManager(this);

        pluginDeps = new PluginDeps(privacy, contextReference, handler, mainHandler, serverLog,
                lifecycle, connectivity);
        // Privacy receives the activity lifecycle events.
        lifecycle.addListener(privacy);
    }
}
