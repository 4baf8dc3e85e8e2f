/*
 * Callbacks for an interstitial's stages: fetched, shown, show failure with a message, dismissed
 * and expired.
 */
package by.pellevan.med;

public interface InterstitialListener {
    void onInterstitialFetched(LineItem lineItem);
    void onInterstitialShown(LineItem lineItem);
    void onInterstitialShowFailed(LineItem lineItem, String errorMessage);
    void onInterstitialDismissed(LineItem lineItem);
    void onInterstitialExpired(LineItem lineItem);
}
