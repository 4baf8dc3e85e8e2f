// Stand-in for the Mintegral SDK so that SayMed's Mintegral plugin runs here; not the vendor's code.
package com.mintegral.msdk.out;

public interface RewardVideoListener {
    void onLoadSuccess();
    void onLoadFail(String errorMsg);
    void onAdShow();
    void onAdClose(boolean isCompleteView);
    void onShowFail(String errorMsg);
    void onAdClicked();
}
