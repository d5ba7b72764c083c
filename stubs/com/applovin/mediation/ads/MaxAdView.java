// Stand-in for AppLovin MAX's banner view: a plain View (on the context AppLovinSdk.getInstance was
// given) that loads through AdUnit (see there for how it answers; a banner is paid as it loads).
// There is no refresh timer: each loadAd loads once; start/stopAutoRefresh only set autoRefresh.
package com.applovin.mediation.ads;

import android.view.View;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends View {

    private final AdUnit unit;
    public volatile boolean autoRefresh = true;

    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(AppLovinSdk.applicationContext());
        unit = new AdUnit(adUnitId, true);
    }

    public void setListener(MaxAdViewAdListener listener) {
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

    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void destroy() {
        unit.destroy();
    }
}
