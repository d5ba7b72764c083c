/*
 * The list is immutable, and its order sets the preload order: rewarded before interstitial.
 */
package com.game.opsdk.ad.manager

import com.game.opsdk.ad.core.AdType

/**
 * 启动预加载的广告类型（按顺序）；横幅需要容器，不预加载
 */
object AdTypeRegistry {
    val all: List<AdType> = listOf(AdType.REWARDED, AdType.INTERSTITIAL)
}
