// Stand-in for the Mintegral SDK so that SayMed's Mintegral plugin runs here; not the vendor's code.
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mintegral.msdk.out.MintegralSDK;

public class MTGBidInterstitialVideoHandler {
    private final Handler _main = new Handler(Looper.getMainLooper());
    private final String _unitId;
    private InterstitialVideoListener _listener;
    private boolean _ready;

    public MTGBidInterstitialVideoHandler(Context context, String unitId, String placementId) {
        _unitId = unitId;
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        _listener = listener;
    }

    /**
     * The bid payload is ignored and success depends only on init and a non-empty unit id, unlike
     * Mintegral, which loads the ad from the bid.
     */
    public void loadFromBid(String adm) {
        final boolean ok = MintegralSDK.isInitialized() && _unitId != null && !_unitId.isEmpty();
        _main.post(new Runnable() {
            @Override public void run() {
                if (ok) {
                    _ready = true;
                    _listener.onLoadSuccess();
                } else {
                    _listener.onLoadFail("empty unit id");
                }
            }
        });
    }

    public boolean isBidReady() {
        return _ready;
    }

    public void showFromBid() {
        if (!_ready) {
            _main.post(new Runnable() {
                @Override public void run() { _listener.onShowFail("not ready"); }
            });
            return;
        }
        _ready = false;
        _main.post(new Runnable() {
            @Override public void run() { _listener.onAdShow(); }
        });
        _main.post(new Runnable() {
            @Override public void run() { _listener.onAdClose(); }
        });
    }
}
