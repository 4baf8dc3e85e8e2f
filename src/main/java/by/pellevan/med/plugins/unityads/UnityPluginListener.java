/*
 * Per-placement callbacks through which UnityPlugin forwards Unity Ads load, show and click events
 * to one ad item.
 */
package by.pellevan.med.plugins.unityads;

import com.unity3d.ads.UnityAds;

interface UnityPluginListener {
    void onUnityAdsReady();
    void onUnityAdsFetchError(String message);
    void onUnityAdsNoFill();
    void onUnityAdsExpired();
    void onUnityAdsStart();
    void onUnityAdsFinish(UnityAds.FinishState finishState);
    void onUnityAdsShowError(UnityAds.UnityAdsError unityAdsError, String message);
    void onUnityAdsClick();
}
