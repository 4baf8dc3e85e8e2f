package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.view.AdViewContainer;

/**
 * Contract a banner network plugin implements. Results are reported through the listeners, not
 * through return values.
 */
public interface BannerPlugin {

    /**
     * Starts loading the banner.
     *
     * @param fetchListener callback for the plugin to inform the adapter about fetch results.
     */
    void fetch(PluginFetchListener fetchListener);

    /**
     * Called when the adapter is ready for showing the banner. The plugin must call the right
     * listener callback to report the result of the show.
     *
     * @param container a container to show a view.
     * @param showListener listener for the show result.
     */
    void show(AdViewContainer container, ShowListener showListener);

    /**
     * @see BannerAdapter
     */
    interface ShowListener {

        /**
         * Actual size of the shown banner. The adapter stores it for getBannerSize.
         */
        void bannerShown(int actualWidth, int actualHeight);

        void bannerShowFailed(int errorCode, String errorMessage);

        void bannerClicked();

    }

    /**
     * Factory for networks without banner support. It always returns null.
     */
    BannerPlugin.Factory NONE = new BannerPlugin.Factory() {
        @Override
        public BannerPlugin create(final LineItem lineItem, final PluginDeps pluginDeps) {
            return null;
        }
    };

    interface Factory {

        /**
         * @param lineItem line item to create the plugin for
         * @return Banner plugin for the given {@code lineItem}, or {@code null} if it can't be created.
         */
        @Nullable
        BannerPlugin create(final LineItem lineItem, final PluginDeps pluginDeps);
    }

}
