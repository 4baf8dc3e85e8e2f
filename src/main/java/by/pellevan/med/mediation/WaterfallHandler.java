/*
 * Defines the operations a waterfall walker needs from the ad-format code to reset, fetch one line
 * item, check readiness or busyness, and show the loaded ad.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;

public interface WaterfallHandler {
    void reset();

    void fetch(LineItem lineItem);

    boolean canShowAd();

    boolean isBusy();

    boolean isCurrentLineItem(LineItem lineItem);

    AdType getAdType();

    void show();
}
