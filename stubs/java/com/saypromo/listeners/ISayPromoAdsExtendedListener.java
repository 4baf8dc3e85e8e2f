// Stand-in for the SayPromo SDK so that SayMed's SayPromo plugin runs here; not the vendor's code.
package com.saypromo.listeners;

import com.saypromo.SPAdManager;

public interface ISayPromoAdsExtendedListener {
    void onSayPromoAdsReady(String placementId);
    void onSayPromoAdsPlacementStateChanged(String placementId, SPAdManager.PlacementState oldState, SPAdManager.PlacementState newState);
    void onSayPromoAdsStart(String placementId);
    void onSayPromoAdsClick(String placementId);
    void onSayPromoAdsFinish(String placementId, SPAdManager.FinishState state);
    void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String placementId);
}
