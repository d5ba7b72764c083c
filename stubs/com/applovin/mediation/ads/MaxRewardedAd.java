// Stand-in for AppLovin MAX's rewarded ad: one instance per ad unit id until destroyed; loads and
// shows through AdUnit (see there for how it answers; a show also rewards); keeps the extra
// parameters it is given.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MaxRewardedAd {

    private static final Map<String, MaxRewardedAd> instances = new ConcurrentHashMap<>();

    private final AdUnit unit;

    private MaxRewardedAd(String adUnitId) {
        unit = new AdUnit(adUnitId, false);
    }

    public static MaxRewardedAd getInstance(String adUnitId) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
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
        instances.remove(unit.adUnitId, this);
    }
}
