/*
 * Wraps each init plugin that the plugin registry can create, so it can be started with its
 * per-network configuration and report back through a Listener. getList builds the adapters once
 * and caches them in a static list. init looks up the configuration and falls back to an empty
 * JSON object. It then runs the plugin's init on a background executor, posts it to the main
 * handler, or calls it directly, as annotations on the plugin's init method decide. The plugin's
 * callbacks are relayed through the med handler to the caller's Listener, with elapsed-time
 * logging after dispatch and after completion.
 */
package by.pellevan.med.plugins;

import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.annotation.RunMain;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;

import com.google.gson.JsonObject;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class InitAdapter {

    /**
     * Core and maximum thread counts for the pool that getExecutionService creates on devices
     * below API level N; the 1-minute keep-alive applies to threads above the core count.
     */
    private final static int CORE_THREADS_COUNT = 3;
    private final static int MAX_THREADS_COUNT = 6;

    /**
     * Built lazily on the first getList call and reused afterwards; the Registry passed to later
     * calls is not consulted.
     */
    private static ArrayList<InitAdapter> _adapters;
    /**
     * Created only on devices below API level N, and cleared by finish so that a later async init
     * builds a new pool.
     */
    private static ExecutorService _initService;

    private final Registry _reg;
    private final InitPlugin _plugin;

    /**
     * Uptime mark taken just before the init call is dispatched; both log messages measure from
     * it.
     */
    private long _initStartAt;

    /**
     * Factories that return null, such as InitPlugin.NONE, produce no adapter, so the list holds
     * only networks that have a real init plugin.
     */
    public static ArrayList<InitAdapter> getList(Registry reg) {
        if (_adapters == null) {
            _adapters = new ArrayList<InitAdapter>();
            for (PluginReg.Record rec : PluginReg.getRecords()) {
                InitPlugin plugin = rec.getInitFactory().create(reg.pluginDeps);
                if (plugin != null) {
                    _adapters.add(new InitAdapter(plugin, reg));
                }
            }
        }

        return _adapters;
    }

    private InitAdapter(InitPlugin plugin, Registry reg) {
        _reg = reg;
        _plugin = plugin;
    }

    public PluginNetwork getPluginNetwork() {
        return _plugin.getConfig().getShared().getPluginNetwork();
    }

    /**
     * A missing configuration is reported to the server log only when the plugin declares that it
     * needs one; either way the plugin receives an empty JsonObject rather than null.
     */
    public void init(final Listener listener) {
        JsonObject cfg = _reg.config.getInitConfig(_plugin.getConfig().getShared().getPluginNetwork());
        if (cfg == null) {
            if (needsConfiguration()) {
                _reg.serverLog.logError(
                        getPluginNetwork(),
                        ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
                        String.format("Plugin for network %s requires configuration, but we got null JsonObject", getPluginNetwork().toString()));
            }
            cfg = new JsonObject();
        }

        final JsonObject config = cfg;

        final Runnable initCall = new Runnable() {
            @Override
            public void run() {
                // The listener is built inside the runnable, so an exception thrown synchronously
                // by init goes down the same onError path as an asynchronous failure, with an
                // empty message and PLUGIN_INIT_ERROR.
                final InitPlugin.Listener pl = createInitListener(listener);
                try {
                    _plugin.init(config, pl);
                } catch (Exception e) {
                    pl.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
                }
            }
        };

        _initStartAt = SystemClock.elapsedRealtime();

        // RunAsync wins when both annotations are present; with neither, init runs on the calling
        // thread before this method returns.
        if (shouldRunAsync(_plugin)) {
            getExecutionService().submit(initCall);
        } else if (shouldRunMain(_plugin)) {
            _reg.mainHandler.post(initCall);
        } else {
            initCall.run();
        }
        // Logged right after dispatch, so for async or main-thread plugins it measures only the
        // submission, while for inline plugins it includes the whole synchronous part of init.
        logInitContinue();
    }

    /**
     * Both callbacks hand their work to the med handler's tryDeliverImmediate, which then logs the
     * total time and notifies the caller's Listener with this adapter.
     */
    private InitPlugin.Listener createInitListener(final Listener listener) {
        return new InitPlugin.Listener() {
            @Override public void onInitialized() {
                _reg.handler.tryDeliverImmediate(new Runnable() {
                    @Override public void run() {
                        logInitFinished();
                        listener.onInitialized(InitAdapter.this);
                    }
                });
            }

            @Override
            public void onError(final int code, final String message, @Nullable Throwable e) {
                // With a throwable the log entry also carries the plugin's class name; without one
                // only the code and message are logged.
                if (e == null) {
                    _reg.serverLog.logError(getPluginNetwork(), code, message);
                } else {
                    _reg.serverLog.logError(
                            getPluginNetwork(), code, message, e,
                            _plugin.getClass().getSimpleName()
                    );
                }
                _reg.handler.tryDeliverImmediate(new Runnable() {
                    @Override public void run() {
                        logInitFinished();
                        listener.onError(InitAdapter.this);
                    }
                });
            }
        };
    }

    private void logInitContinue() {
        String msgTemplate = "Initialization of %s took %d ms on MedThread";
        String msg = String.format(
                Locale.ENGLISH,
                msgTemplate,
                _plugin.getConfig().getShared().getPluginNetwork().toString(),
                SystemClock.elapsedRealtime() - _initStartAt
        );
        ConsoleLog.log(LogLevel.Info, msg);
    }

    private void logInitFinished() {
        String msgTemplate = "Initialization of %s took %d ms";
        String msg = String.format(
                Locale.ENGLISH,
                msgTemplate,
                _plugin.getConfig().getShared().getPluginNetwork().toString(),
                SystemClock.elapsedRealtime() - _initStartAt
        );
        ConsoleLog.log(LogLevel.Info, msg);
    }

    public boolean needsAppStarted() {
        return _plugin.getConfig().needsAppStarted();
    }

    public boolean needsConfiguration() {
        return _plugin.getConfig().needsConfiguration();
    }

    private boolean shouldRunAsync(InitPlugin plugin) {
        return shouldRunAnnotated(plugin, RunAsync.class);
    }

    private boolean shouldRunMain(InitPlugin plugin) {
        return shouldRunAnnotated(plugin, RunMain.class);
    }

    /**
     * Looks up the public init(JsonObject, InitPlugin.Listener) on the plugin's runtime class, so
     * the annotation on the concrete implementation is what counts. If the lookup throws
     * NoSuchMethodException it is logged and the result is false, meaning inline execution.
     */
    private boolean shouldRunAnnotated(
            InitPlugin plugin,
            Class <? extends Annotation> annotation
    ) {
        Class<? extends InitPlugin> c = plugin.getClass();
        try {
            return c.getMethod("init", JsonObject.class, InitPlugin.Listener.class).isAnnotationPresent(annotation);
        } catch (NoSuchMethodException e) {
            _reg.serverLog.logException(e, "InitAdapter.shouldRunAsync");
        }
        return false;
    }

    /**
     * On API level N and above the shared common ForkJoinPool is returned; below that a lazily
     * created ThreadPoolExecutor with an unbounded LinkedBlockingQueue is kept in _initService.
     */
    private static ExecutorService getExecutionService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ForkJoinPool.commonPool();
        }

        if (_initService == null) {
            _initService = new ThreadPoolExecutor(
                    CORE_THREADS_COUNT,
                    MAX_THREADS_COUNT,
                    1L,
                    TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>()
            );
        }
        return _initService;
    }

    /**
     * Shuts down and drops only the fallback pool; nothing is done for the common ForkJoinPool.
     * Tasks already submitted still run after shutdown.
     */
    public static void finish() {
        ExecutorService es = _initService;
        if (es != null) {
            es.shutdown();
            _initService = null;
        }
    }

    /**
     * Each callback passes the adapter, so one listener can track many plugins.
     */
    public interface Listener {
        void onInitialized(InitAdapter a);
        void onError(InitAdapter a);
    }
}
