// Stand-in for the Google Mobile Ads SDK's AdMob adapter so that SayMed's AdMob plugin runs here; not the vendor's code.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
