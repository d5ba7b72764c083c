// Stand-in for AppLovin MAX's interstitial ad: loads and shows through AdUnit (see there for how it
// answers); keeps the extra parameters it is given.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxInterstitialAd {

    private final AdUnit unit;

    public MaxInterstitialAd(String adUnitId) {
        unit = new AdUnit(adUnitId, false);
    }

    public void setListener(MaxAdListener listener) {
        unit.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        unit.revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        unit.extraParameters.put(key, value);
    }

    public void loadAd() {
        unit.load();
    }

    public boolean isReady() {
        return unit.isReady();
    }

    public void showAd(Activity activity) {
        unit.show();
    }

    public void showAd(String placement, Activity activity) {
        unit.show();
    }

    public void destroy() {
        unit.destroy();
    }
}
