package com.game.opsdk.ad.util

import android.app.Activity
import com.game.opsdk.ad.core.AdListener
import com.game.opsdk.ad.core.AdRequest
import com.game.opsdk.ad.core.AdType

/**
 * 广告请求构建工具类
 *
 * 提供便捷的广告请求构建方法，用于构建用于广告加载和展示的请求对象。
 *
 * @see AdRequest
 * @see AdType
 * @see AdListener
 */
object AdRequestBuilder {
    /**
     * 构建加载请求
     *
     * 构建用于加载广告的请求对象。
     * 如果 adUnitId 为 null，则使用空字符串。
     *
     * @param adType 广告类型（必需）
     * @param activity Activity 上下文（必需）
     * @param position 广告位置标识（可选），默认为 null
     * @param adShowId 广告展示 ID（可选），默认为 null
     * @param adUnitId 广告单元 ID（可选），默认为 null
     * @param listener 广告事件监听器（可选），默认为 null
     * @return 构建好的广告请求对象
     */
    fun buildLoadRequest(
        adType: AdType,
        activity: Activity,
        position: String? = null,
        adShowId: String? = null,
        adUnitId: String? = null,
        listener: AdListener? = null
    ): AdRequest {
        // A null adUnitId is passed as an empty string. The listener is set only when non-null, so
        // otherwise the builder keeps its own default.
        return AdRequest.builder()
            .setPosition(position)
            .setAdShowId(adShowId)
            .setAdType(adType)
            .setActivity(activity)
            .setAdUnitId(adUnitId ?: "")
            .apply { listener?.let { setListener(it) } }
            .build()
    }

    /**
     * 构建展示请求
     *
     * 构建用于展示广告的请求对象。
     * 如果 adUnitId 为 null，则使用空字符串。
     *
     * @param adType 广告类型（必需）
     * @param activity Activity 上下文（必需）
     * @param adUnitId 广告单元 ID（可选），默认为 null
     * @param adShowId 广告展示 ID（可选），默认为 null
     * @param position 广告位置标识（可选），默认为 null
     * @return 构建好的广告请求对象
     */
    fun buildShowRequest(
        adType: AdType,
        activity: Activity,
        adUnitId: String? = null,
        adShowId: String? = null,
        position: String? = null
    ): AdRequest {
        // Same empty-string rule for adUnitId as the load request, but no listener is ever
        // attached here.
        return AdRequest.builder()
            .setAdType(adType)
            .setActivity(activity)
            .setAdUnitId(adUnitId ?: "")
            .setAdShowId(adShowId)
            .setPosition(position)
            .build()
    }
}
