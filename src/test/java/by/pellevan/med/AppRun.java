package by.pellevan.med;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.plugins.InitAdapter;
import by.pellevan.med.plugins.RtbAdapter;
import by.pellevan.med.server.StubAdServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: runs SayMed as an app does, against the stand-in ad server, with Robolectric's clock driven in small steps.
 * It also records every callback an app can get, as "callback:lineItemSid".
 */
final class AppRun implements InterstitialListener, RewardedListener, BannerListener, LogPlugin {
    final StubAdServer server;
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Loads the data file "/server/<name>.json" from the test classpath.
     */
    AppRun(String dataName) throws Exception {
        this(data(dataName));
    }

    /**
     * The server starts first and its URL goes into the "saymed.server" property, so the SDK set
     * up later sends its requests there.
     */
    AppRun(JsonObject data) throws Exception {
        server = new StubAdServer(data).start();
        System.setProperty("saymed.server", server.getBaseUrl());
    }

    /**
     * A missing resource gives a null stream, and the reader fails here with a
     * NullPointerException.
     */
    static JsonObject data(String name) {
        return new JsonParser().parse(new InputStreamReader(
                AppRun.class.getResourceAsStream("/server/" + name + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Inits SayMed with the ids and adds this run's listeners, as an app does, then starts it. */
    AppRun start(SayMedConfig.Builder config) {
        // The listeners and the log plugin are added before start, so callbacks caused by starting
        // are recorded too.
        SayMed.init(config.build(), activity);
        SayMed.addInterstitialListener(this);
        SayMed.addRewardedListener(this);
        SayMed.addBannerListener(this);
        SayMed.addLogPlugin(this);
        SayMed.start();
        return this;
    }

    /** Drives the main looper and the clock until the condition holds or 20 s of real time pass. */
    boolean until(Callable<Boolean> condition) throws Exception {
        // Each pass moves the Robolectric clock 50 ms and sleeps 2 ms of real time so other
        // threads can run. The condition is checked once more after the deadline.
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
        }
        return condition.call();
    }

    boolean untilEvent(final String event) throws Exception {
        return until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /**
     * Holds once the server has counted at least count requests to the endpoint. For example, a
     * count of 1 waits for the first request.
     */
    boolean untilRequests(final String endpoint, final int count) throws Exception {
        return until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getRequestCount(endpoint) >= count;
            }
        });
    }

    /** Adds a listener to SayMed's internal event bus, on its thread, so it gets every event emitted after this call. */
    static void addBusListener(final WaterfallBus.Listener listener) throws Exception {
        // Reads private fields by name, so renaming _waterfallBus, _instance or _adapters breaks
        // these helpers.
        Field bus = SayMedManager.class.getDeclaredField("_waterfallBus");
        bus.setAccessible(true);
        final WaterfallBus waterfallBus = (WaterfallBus) bus.get(SayMedManager.getInstance());
        // Posted to the SDK handler, so the listener is added on the SDK thread after anything
        // already queued there.
        SayMedManager.getInstance().getRegistry().handler.post(() -> waterfallBus.addListener(WaterfallBus.PRIORITY_CALLBACK, listener));
    }

    /** Forgets the SDK instance, as a new process of the app would start without it. */
    static void forgetSdk() throws Exception {
        Field instance = SayMedManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // With the static instance cleared, the next SayMed.init builds a new manager.
        instance.set(null, null);
        // the init and rtb adapters are kept process-wide, bound to the first instance's registry
        for (Class<?> adapters : new Class<?>[] {InitAdapter.class, RtbAdapter.class}) {
            Field list = adapters.getDeclaredField("_adapters");
            list.setAccessible(true);
            list.set(null, null);
        }
    }

    /**
     * A null line item is recorded as "callback:null".
     */
    private void add(String callback, LineItem lineItem) {
        events.add(callback + ":" + (lineItem == null ? null : lineItem.getId()));
    }

    @Override public void onInterstitialFetched(LineItem lineItem) { add("interstitialFetched", lineItem); }
    @Override public void onInterstitialShown(LineItem lineItem) { add("interstitialShown", lineItem); }
    @Override public void onInterstitialShowFailed(LineItem lineItem, String errorMessage) { add("interstitialShowFailed", lineItem); }
    @Override public void onInterstitialDismissed(LineItem lineItem) { add("interstitialDismissed", lineItem); }
    @Override public void onInterstitialExpired(LineItem lineItem) { add("interstitialExpired", lineItem); }
    @Override public void onRewardedFetched(LineItem lineItem) { add("rewardedFetched", lineItem); }
    @Override public void onRewardedShown(LineItem lineItem) { add("rewardedShown", lineItem); }
    @Override public void onRewardedShowFailed(LineItem lineItem, String errorMessage) { add("rewardedShowFailed", lineItem); }
    @Override public void onRewardedGot(LineItem lineItem) { add("rewardedGot", lineItem); }
    @Override public void onRewardedDismissed(LineItem lineItem) { add("rewardedDismissed", lineItem); }
    @Override public void onRewardedExpired(LineItem lineItem) { add("rewardedExpired", lineItem); }
    /**
     * The size is part of the event, e.g. "bannerShown 320x50:b-unity".
     */
    @Override public void onBannerShown(LineItem lineItem, int width, int height) { add("bannerShown " + width + "x" + height, lineItem); }
    @Override public void logImpression(LineItem lineItem) { add("impression", lineItem); }
}
