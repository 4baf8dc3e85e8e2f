// Stand-in for the Unity Ads SDK so that SayMed's Unity Ads plugin runs here; not the vendor's code.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);
        void onBannerLeftApplication(BannerView bannerAdView);
        void onBannerClick(BannerView bannerAdView);
        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);
    }

    private final String _placementId;
    private IListener _listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        _placementId = placementId;
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public void setListener(IListener listener) {
        _listener = listener;
    }

    /**
     * No banner is fetched or drawn, unlike Unity Ads: a non-empty placement id reports loaded and
     * any other no fill.
     */
    public void load() {
        final IListener listener = _listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_placementId != null && !_placementId.isEmpty()) {
                    listener.onBannerLoaded(BannerView.this);
                } else {
                    listener.onBannerFailedToLoad(BannerView.this, new BannerErrorInfo("No fill for placement", BannerErrorCode.NO_FILL));
                }
            }
        });
    }

    public void destroy() {
        _listener = null;
    }
}
