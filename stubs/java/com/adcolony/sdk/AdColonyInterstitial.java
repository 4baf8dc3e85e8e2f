// Stand-in for the AdColony SDK so that SayMed's AdColony plugin runs here; not the vendor's code.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {

    private volatile AdColonyInterstitialListener _listener;
    private boolean _expired = false;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        _listener = listener;
    }

    public void setListener(AdColonyInterstitialListener listener) {
        _listener = listener;
    }

    public boolean isExpired() {
        return _expired;
    }

    /**
     * Unlike the AdColony SDK, which plays a full-screen ad, this stub shows nothing and only
     * posts opened, a reward if a reward listener is set, then closed.
     */
    public void show() {
        _expired = true;
        final AdColonyRewardListener rewardListener = AdColony.takeRewardListener();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onOpened(AdColonyInterstitial.this);
            }
        });
        if (rewardListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rewardListener.onReward(new AdColonyReward());
                }
            });
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onClosed(AdColonyInterstitial.this);
            }
        });
    }

    public void destroy() {
    }
}
