/*
 * Shared base for Mintegral interstitial plugins: it is both the mediation-facing plugin and the
 * SDK's video listener, and it turns SDK callbacks into fetch and show listener calls. fetch and
 * show store their listener, then post the subclass's fetchOnMain or showOnMain to the main
 * handler. The listener fields are volatile because they are written by the caller and read on
 * whatever thread the SDK calls back on. fetch must precede load callbacks, and show must precede
 * show callbacks.
 */
package by.pellevan.med.plugins.mintegral;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.google.gson.JsonElement;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;

import java.util.Locale;

abstract class MintegralInterstitialBase implements InterstitialPlugin, InterstitialVideoListener {
    protected final LineItem _lineItem;
    protected final PluginDeps _deps;
    protected volatile InterstitialPlugin.ShowListener _showListener;
    private volatile PluginFetchListener _fetchListener;

    MintegralInterstitialBase(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    /**
     * Runs on the main thread.
     */
    protected abstract void fetchOnMain(String unitId, String placementId);

    protected abstract void showOnMain();

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;

        final String unitId = _lineItem.getPlacementId();
        JsonElement placementIdElement = _lineItem.getExtra().get("placementId");
        // For example, a placement id of "123" with the extra {"placementId":"456"} gives
        // fetchOnMain("123", "456"); without the extra it gives ("123", "").
        final String placementId = placementIdElement == null ? "" : placementIdElement.getAsString();

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fetchOnMain(unitId, placementId);
            }
        });
    }

    @Override
    public void show(InterstitialPlugin.ShowListener showListener) {
        _showListener = showListener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showOnMain();
            }
        });
    }

    @Override
    public void onLoadSuccess() {
        _fetchListener.itemReady();
    }

    @Override
    public void onLoadFail(String errorMsg) {
        // Matching is case-insensitive and uses the English locale, so "No Fill" maps to
        // itemNoFill. A null message or any other text maps to itemFailed with
        // PLUGIN_INTERNAL_ERROR.
        if (errorMsg != null && errorMsg.toLowerCase(Locale.ENGLISH).contains("no fill")) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, errorMsg);
        }
    }

    @Override
    public void onAdShow() {
        _deps.log.logEvent(_lineItem, "MintegralInterstitial.onAdShow");
        _showListener.interstitialShowStarted();
    }

    @Override
    public void onAdClose() {
        _deps.log.logEvent(_lineItem, "MintegralInterstitial.onAdClose");
        _showListener.interstitialDismissed();
    }

    @Override
    public void onShowFail(String errorMsg) {
        _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, errorMsg);
    }

    @Override
    public void onAdClicked() {
        // A click is dropped if no show listener has been set yet.
        if (_showListener != null) {
            _showListener.interstitialClicked();
        }
    }
}
