/*
 * Callback fired once a banner is shown, with its line item and size.
 */
package by.pellevan.med;

public interface BannerListener {
    void onBannerShown(LineItem lineItem, int width, int height);
}
