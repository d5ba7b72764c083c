// Stand-in for AppLovin MAX's interstitial ad: loads and shows through AdUnit (see there for how it
// answers); keeps the extra parameters it is given.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullscreenAd {

    public MaxInterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        unit.listener = listener;
    }
}
