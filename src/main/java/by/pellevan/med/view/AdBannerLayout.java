/*
 * Hosts a banner in a RelativeLayout that fills the activity content and places the banner by
 * gravity from a BannerPosition. Every public method posts its work to the main handler, so the
 * layout is created and changed on that thread. Repositioning removes the layout from its parent
 * and adds it again with the new gravity. Visibility switches between VISIBLE and GONE.
 */
package by.pellevan.med.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import by.pellevan.med.BannerPosition;
import by.pellevan.med.async.MainHandler;

public final class AdBannerLayout {
    private final Activity _activity;
    private final MainHandler _mainHandler;

    private RelativeLayout _layout;
    /**
     * Starts true, matching a new view's default visibility, so a first setVisibility(true) does
     * nothing.
     */
    private boolean _visible = true;

    public AdBannerLayout(Activity activity, final BannerPosition position, MainHandler mainHandler) {
        _activity = activity;
        _mainHandler = mainHandler;

        // Creation and first placement run together in one posted runnable. Methods called after
        // construction post their work behind it, so _layout exists when they run, provided the
        // handler runs posts in order.
        _mainHandler.post(new Runnable() {
            public void run() {
                initLayout();
                doSetPosition(position);
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    private void doSetPosition(BannerPosition position) {
        // The cast expects the parent to be a FrameLayout. On the first placement there is no
        // parent yet.
        FrameLayout parent = (FrameLayout) _layout.getParent();
        if (null != parent) {
            parent.removeView(_layout);
        }

        // A position not listed below keeps gravity 0.
        int gravity = 0;
        switch (position) {
            case TopLeft:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TopCenter:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case TopRight:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case Centered:
                gravity = Gravity.CENTER;
                break;
            case BottomLeft:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BottomCenter:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case BottomRight:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }

        _layout.setGravity(gravity);
        // The layout fills the content area and its gravity places the banner. For example,
        // BottomCenter puts the banner at the bottom, centered horizontally.
        _activity.addContentView(_layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initLayout() {
        _layout = new RelativeLayout(_activity);
    }

    public void setPosition(final BannerPosition position) {
        _mainHandler.post(new Runnable() {
            public void run() {
                doSetPosition(position);
            }
        });
    }

    public void setView(final AdBannerView adView) {
        _mainHandler.post(new Runnable() {
            public void run() {
                // Only one banner view is shown at a time, so the previous one is removed first.
                _layout.removeAllViews();
                _layout.addView(adView.getView());
            }
        });
    }

    public void setVisibility(final boolean isVisible) {
        _mainHandler.post(new Runnable() {
            public void run() {
                // Returns early when the value is unchanged, so no redundant visibility update is
                // made.
                if (_visible == isVisible) return;
                _visible = isVisible;
                updateVisibility();
            }
        });
    }

    private void updateVisibility() {
        _layout.setVisibility(_visible ? View.VISIBLE : View.GONE);
    }
}
