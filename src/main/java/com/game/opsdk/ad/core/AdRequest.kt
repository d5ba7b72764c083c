/*
 * Holds the parameters of one ad request, collected through the fluent Builder returned by
 * builder(). Each setter stores its value and returns the same Builder, so calls chain in any
 * order, and build() copies the collected values into a new AdRequest.
 */
package com.game.opsdk.ad.core

import android.app.Activity

/**
 * 统一广告请求参数（不绑定某一平台的具体类型，提供 extras 以透传平台特定配置）
 */
data class AdRequest(
    val adType: AdType,
    val adUnitId: String,
    val provider: String? = null,
    val activity: Activity? = null,
    val listener: AdListener? = null,
    val extras: Map<String, Any>? = null,
    val position: String?,
    val adShowId: String?,
) {
    class Builder {
        private var adType: AdType? = null
        private var adUnitId: String? = null

        private var provider: String? = null
        private var activity: Activity? = null
        private var listener: AdListener? = null
        /**
         * Created on the first putExtra call, so it stays null when no extra is added, and
         * LinkedHashMap keeps extras in insertion order.
         */
        private var extras: LinkedHashMap<String, Any>? = null
        private var position: String? = null
        private var adShowId: String? = null

        fun setAdType(adType: AdType) = apply { this.adType = adType }
        fun setAdUnitId(adUnitId: String) = apply { this.adUnitId = adUnitId }

        fun setProvider(provider: String) = apply { this.provider = provider }
        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setListener(listener: AdListener) = apply { this.listener = listener }
        fun setPosition(position: String?) = apply { this.position = position }
        fun setAdShowId(adShowId: String?) = apply { this.adShowId = adShowId }

        // Accepted for API compatibility; the value is not stored.
        fun setAppIdId(appId: String) = apply { }

        // Accepted for API compatibility; the value is not stored.
        fun setProjectId(projectId: String) = apply { }

        fun putExtra(key: String, value: Any) = apply {
            if (extras == null) extras = LinkedHashMap()
            // Putting an existing key again replaces its earlier value.
            extras!![key] = value
        }

        /**
         * An unset type becomes BANNER and an unset unit id becomes an empty string. The extras
         * map is passed by reference, so putExtra calls made after build() also change requests
         * already built.
         */
        fun build(): AdRequest {
            return AdRequest(
                adType = adType ?: AdType.BANNER,
                adUnitId = adUnitId ?: "",
                provider = provider,
                activity = activity,
                listener = listener,
                extras = extras,
                position = position,
                adShowId = adShowId,
            )
        }
    }

    companion object {
        fun builder() = Builder()
    }
}
