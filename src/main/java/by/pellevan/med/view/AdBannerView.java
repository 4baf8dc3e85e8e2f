/*
 * Holds one ad view at a time inside a FrameLayout with scroll bars off, created on the main
 * thread. showAd destroys the previous callback, clears the frame and centers the new ad in it.
 * The frame takes the size from Params, scaled by screen density, or else the ad's own size once
 * its first layout pass runs. After that pass the callback gets onShown. getView hands the frame
 * to the banner layout.
 */
package by.pellevan.med.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import by.pellevan.med.async.MainHandler;
import by.pellevan.med.common.ContextReference;

/**
 * Wraps ad views and adds default layout params for it
 */
public final class AdBannerView implements AdViewContainer {
    /**
     * One shared params instance that wraps content and centers the ad in the frame.
     */
    private static final FrameLayout.LayoutParams wrapAndCenter = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER);

    private final ContextReference _context;

    private InnerView _view;
    private AdViewCallback _adViewCallback;

    public AdBannerView(ContextReference context, MainHandler mainHandler) {
        _context = context;

        // The inner view is created in a posted runnable, so showAd and getView must run after
        // that post.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    private void init() {
        _view = new InnerView(_context.getAppContext());
    }

    @Override
    @UiThread
    public void showAd(final View adView, @NonNull final Params params, @Nullable final AdViewCallback adViewCallback) {
        // The previous ad's callback is destroyed before it is replaced, so only the latest ad
        // keeps a live callback.
        if (null != _adViewCallback) {
            _adViewCallback.destroy();
        }

        _adViewCallback = adViewCallback;

        _view.removeAllViews();

        Activity activity = _context.getActivity();

        if (params.hasSize() && null != activity) {
            // The cast requires the frame to already sit in a RelativeLayout, as
            // AdBannerLayout.setView places it.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _view.getLayoutParams();
            // Sizes are in density-independent units. For example, 320 x 50 at density 2 becomes
            // 640 x 100 pixels.
            layoutParams.width = params.getRealWidth(activity);
            layoutParams.height = params.getRealHeight(activity);
            _view.setLayoutParams(layoutParams);
        }

        adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the resize and onShown happen
                // once per ad.
                adView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Without a fixed size, the frame adopts the ad's measured size.
                if (!params.hasSize()) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _view.getLayoutParams();
                    layoutParams.width = adView.getWidth();
                    layoutParams.height = adView.getHeight();
                    _view.setLayoutParams(layoutParams);
                }

                if (null != adViewCallback) {
                    adViewCallback.onShown(adView);
                }
            }
        });

        // The listener is registered before the view is added, so the ad's first layout pass is
        // observed.
        _view.addView(adView, getLayoutParams(adView, params));
    }

    @UiThread
    View getView() {
        return _view;
    }

    private FrameLayout.LayoutParams getLayoutParams(View view, AdViewContainer.Params params) {
        // Ignores both arguments and always returns the shared centered params.
        return wrapAndCenter;
    }

    private static class InnerView extends FrameLayout {
        public InnerView(Context context) {
            super(context);

            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
        }
    }
}
