/*
 * Defines a container that shows an ad view and reports back through a callback, plus an immutable
 * size spec. Params is built through Builder. None has no size, while BannerDefault is 320 by 50
 * units, which getRealWidth and getRealHeight scale by screen density.
 */
package by.pellevan.med.view;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

public interface AdViewContainer {
    @UiThread
    void showAd(View adView, @NonNull Params params, @Nullable AdViewCallback callback);

    @UiThread
    interface AdViewCallback {
        void onShown(View adView);
        void destroy();
    }


    class Params {
        public static final int BANNER_WIDTH  = 320;
        public static final int BANNER_HEIGHT = 50;

        public static final Params None = new Builder().build();
        public static final Params BannerDefault = new Builder().withSize(BANNER_WIDTH, BANNER_HEIGHT).build();

        /**
         * Null when no size was set. withSize sets both together.
         */
        final Integer _width;
        final Integer _height;

        private Params(Builder b) {
            _width = b._width;
            _height = b._height;
        }

        public @Nullable Integer getHeight() {
            return _height;
        }

        public @Nullable Integer getWidth() {
            return _width;
        }

        public int getRealWidth(@NonNull Activity activity) {
            // Unboxes _width, so call it only when hasSize is true. The product is truncated
            // toward zero, for example 50 * 1.5 = 75.
            return (int) (_width * Screen.getDensity(activity));
        }

        public int getRealHeight(@NonNull Activity activity) {
            return (int) (_height * Screen.getDensity(activity));
        }

        boolean hasSize() {
            // Needs both dimensions present and positive. A zero or negative size counts as no
            // size.
            return null != _width && null != _height && _width > 0 && _height > 0;
        }

        public static final class Builder {
            private Integer _width;
            private Integer _height;

            public Builder withSize(int width, int height) {
                _width = width;
                _height = height;
                return this;
            }

            public Params build() {
                return new Params(this);
            }
        }
    }
}
