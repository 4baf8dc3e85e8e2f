/*
 * Callbacks for a rewarded ad's stages, including the reward being earned, each given the line
 * item.
 */
package by.pellevan.med;

public interface RewardedListener {
    void onRewardedFetched(LineItem lineItem);
    void onRewardedShown(LineItem lineItem);
    void onRewardedShowFailed(LineItem lineItem, String errorMessage);
    void onRewardedGot(LineItem lineItem);
    void onRewardedDismissed(LineItem lineItem);
    void onRewardedExpired(LineItem lineItem);
}
