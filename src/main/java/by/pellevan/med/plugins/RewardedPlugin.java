/*
 * Contract for a rewarded ad adapter: a Factory makes one adapter per line item, fetch reports
 * through a PluginFetchListener, and show reports each stage of the display to a ShowListener,
 * including the reward and any failure with its code and message.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;

public interface RewardedPlugin {

    void fetch(PluginFetchListener listener);

    void show(RewardedPlugin.ShowListener listener);

    interface ShowListener {
        void rewardedShowRequested();
        void rewardedShowStarted();
        void rewardedClicked();
        void rewardedGot();
        void rewardedDismissed();
        void rewardedShowFailed(int code, String message);
    }

    interface Factory {
        RewardedPlugin create(LineItem lineItem, PluginDeps deps);
    }

    /**
     * Always returns null; MintegralPlugin uses it for a rewarded slot that has no adapter.
     */
    RewardedPlugin.Factory NONE = new RewardedPlugin.Factory() {
        @Override public RewardedPlugin create(LineItem lineItem, PluginDeps deps) { return null; }
    };

}
