// Stand-in for AppLovin MAX's loaded ad. The stand-in mediates no network: each ad is AppLovin's own,
// with a new creative id. Settings (public static), read by the stand-in's ads at each load:
// failingAdUnitIds, the ad unit ids whose loads fail with no fill (204); revenuePerAd, the USD each
// ad is worth and paid on show (default 0.001, a $1 eCPM).
package com.applovin.mediation;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MaxAd {

    public static final Set<String> failingAdUnitIds = ConcurrentHashMap.newKeySet();
    public static volatile double revenuePerAd = 0.001;

    private static final AtomicInteger creatives = new AtomicInteger();

    private final String adUnitId;
    private final double revenue;
    private final String creativeId = "creative-" + creatives.incrementAndGet();
    private final MaxAdWaterfallInfo waterfall;

    public MaxAd(String adUnitId, double revenue, MaxAdWaterfallInfo waterfall) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
        this.waterfall = waterfall;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getDspId() {
        return null;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    /** The stand-in keeps no ad values: null for every key. */
    public String getAdValue(String key) {
        return null;
    }
}
