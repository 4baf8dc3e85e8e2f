// Stand-in for the Mintegral SDK so that SayMed's Mintegral plugin runs here; not the vendor's code.
package com.mintegral.msdk.interstitialvideo.out;

public interface InterstitialVideoListener {
    void onLoadSuccess();
    void onLoadFail(String errorMsg);
    void onAdShow();
    void onAdClose();
    void onShowFail(String errorMsg);
    void onAdClicked();
}
