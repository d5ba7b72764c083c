// Stand-in for AppLovin MAX: the load and show work that MaxInterstitialAd, MaxRewardedAd and
// MaxAdView share. Each answer is posted to the main looper, as MAX answers asynchronously. A load
// answers onAdLoadFailed (204, no fill) for an ad unit id in MaxAd.failingAdUnitIds, else
// onAdLoaded with a new MaxAd worth MaxAd.revenuePerAd; a banner is shown as it loads, so it is paid
// then. A show answers onAdDisplayed, onUserRewarded (rewarded listeners), onAdRevenuePaid, then
// onAdHidden; shown without a loaded ad, onAdDisplayFailed. A destroyed unit answers nothing.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AdUnit {

    final String adUnitId;
    final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    volatile MaxAdListener listener;
    volatile MaxAdRevenueListener revenueListener;
    private final boolean shownOnLoad;
    private volatile MaxAd loaded;
    private volatile boolean destroyed;

    AdUnit(String adUnitId, boolean shownOnLoad) {
        this.adUnitId = adUnitId;
        this.shownOnLoad = shownOnLoad;
    }

    void load() {
        long start = SystemClock.elapsedRealtime();
        post(listener -> {
            MaxAdWaterfallInfo waterfall = new MaxAdWaterfallInfo("Default Waterfall", SystemClock.elapsedRealtime() - start);
            if (MaxAd.failingAdUnitIds.contains(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill", waterfall));
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, MaxAd.revenuePerAd, waterfall);
            loaded = ad;
            listener.onAdLoaded(ad);
            if (shownOnLoad) {
                paid(ad);
            }
        });
    }

    boolean isReady() {
        return loaded != null && !destroyed;
    }

    void show() {
        MaxAd ad = loaded;
        loaded = null;
        post(listener -> {
            if (ad == null) {
                listener.onAdDisplayFailed(new MaxAd(adUnitId, 0, null), new MaxError(-1, "Ad not ready", null));
                return;
            }
            listener.onAdDisplayed(ad);
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward("", 0));
            }
            paid(ad);
            listener.onAdHidden(ad);
        });
    }

    void destroy() {
        destroyed = true;
        loaded = null;
        listener = null;
        revenueListener = null;
    }

    private void paid(MaxAd ad) {
        MaxAdRevenueListener revenue = revenueListener;
        if (revenue != null && !destroyed) {
            revenue.onAdRevenuePaid(ad);
        }
    }

    private void post(java.util.function.Consumer<MaxAdListener> answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAdListener current = listener;
            if (current != null && !destroyed) {
                answer.accept(current);
            }
        });
    }
}
