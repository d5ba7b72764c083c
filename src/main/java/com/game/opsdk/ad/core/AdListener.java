/*
 * Ad lifecycle callbacks keyed by ad type and unit id. Two methods are abstract, so the interface
 * cannot be written as a lambda. The reward callback receives only the unit id, with no AdType.
 */
package com.game.opsdk.ad.core;

import com.game.opsdk.ad.model.AdEvent;

/**
 * 广告回调。加载结果必须实现，其余回调默认不处理。
 */
public interface AdListener {
    void onAdLoaded(AdType adType, String adUnitId, String networkName);

    void onAdLoadFailed(AdType adType, String adUnitId, AdError error);

    default void onAdDisplayed(AdType adType, String adUnitId, String networkName) {}

    default void onAdDisplayFailed(AdType adType, String adUnitId, AdError error) {}

    default void onAdClicked(AdType adType, String adUnitId, String networkName) {}

    default void onAdClosed(AdType adType, String adUnitId, String networkName) {}

    default void onAdRevenue(AdType adType, String adUnitId, AdEvent adEvent) {}

    default void onUserRewarded(String adUnitId, AdReward reward) {}
}
