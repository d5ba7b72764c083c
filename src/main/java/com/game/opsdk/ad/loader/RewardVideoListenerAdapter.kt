package com.game.opsdk.ad.loader

import com.game.opsdk.ad.core.AdListener
import com.game.opsdk.ad.core.AdReward
import com.game.opsdk.ad.core.AdType

/**
 * Rewarded 广告监听适配器
 */
class RewardVideoListenerAdapter(
    adType: AdType,
    adUnitId: String,
    listener: AdListener?
) : AdListenerAdapter(adType, adUnitId, listener) {

    /**
     * RewardVideoProxyListener 反射调用；验证通过即通知奖励
     */
    fun onRewardVerify(verify: Boolean) {
        if (verify) listener?.onUserRewarded(adUnitId, AdReward(1, adType.value))
    }
}
