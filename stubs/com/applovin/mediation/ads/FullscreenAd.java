// Stand-in for AppLovin MAX: what its interstitial and rewarded ads share, each call handed to AdUnit
// (see there for how it answers).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdRevenueListener;

abstract class FullscreenAd {

    final AdUnit unit;

    FullscreenAd(String adUnitId) {
        unit = new AdUnit(adUnitId, false);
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
