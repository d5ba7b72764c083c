/*
 * Adds reward handling to the listener adapter. A passed verification creates a reward of amount 1
 * labelled with the ad type's value, for example "rewarded".
 */
package com.game.opsdk.ad.loader

import com.game.opsdk.ad.core.AdListener
import com.game.opsdk.ad.core.AdReward
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.util.AdCallbackHelper

/**
 * Rewarded 广告监听适配器
 */
class RewardVideoListenerAdapter(
    adType: AdType,
    adUnitId: String,
    listener: AdListener?
) : AdListenerAdapter(adType, adUnitId, listener) {

    /**
     * RewardVideoProxyListener 反射调用；验证通过即通知奖励（listener 先于 AdCallbackHelper）
     */
    fun onRewardVerify(verify: Boolean) {
        // A failed verification sends nothing, either to the listener or to the game callback.
        if (!verify) return
        val reward = AdReward(1, adType.value)
        // A null listener is skipped, but the game is still notified.
        listener?.onUserRewarded(adUnitId, reward)
        AdCallbackHelper.onUserRewarded(adType, adUnitId, reward)
    }
}
