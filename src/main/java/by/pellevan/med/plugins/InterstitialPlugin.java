/*
 * Contract for a network's interstitial: fetch reports load results to a PluginFetchListener, and
 * show reports presentation events to a ShowListener. Factory builds one per line item from shared
 * dependencies; NONE returns null.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;

public interface InterstitialPlugin {

    void fetch(PluginFetchListener listener);

    void show(InterstitialPlugin.ShowListener listener);

    interface ShowListener {
        void interstitialShowRequested();
        void interstitialShowStarted();
        void interstitialDismissed();
        void interstitialShowFailed(int code, String message);
        void interstitialClicked();
    }

    interface Factory {
        InterstitialPlugin create(LineItem lineItem, PluginDeps deps);
    }

    InterstitialPlugin.Factory NONE = new InterstitialPlugin.Factory() {
        @Override public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) { return null; }
    };

}
