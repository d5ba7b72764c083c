// Stand-in for AppLovin MAX's rewarded ad: one instance per ad unit id until destroyed; loads and
// shows through AdUnit (see there for how it answers; a show also rewards); keeps the extra
// parameters it is given.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxRewardedAdListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MaxRewardedAd extends FullscreenAd {

    private static final Map<String, MaxRewardedAd> instances = new ConcurrentHashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static MaxRewardedAd getInstance(String adUnitId) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        unit.listener = listener;
    }

    @Override
    public void destroy() {
        super.destroy();
        instances.remove(unit.adUnitId, this);
    }
}
