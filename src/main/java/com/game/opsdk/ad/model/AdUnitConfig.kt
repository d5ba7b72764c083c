package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

/**
 * 广告单元配置类
 */
data class AdUnitConfig(
    @SerializedName("adRequestTimeoutSeconds")       val adRequestTimeoutSeconds: Int,
    @SerializedName("appharbrMaterialBlockSwitch")   val appharbrMaterialBlockSwitch: Int,
    @SerializedName("dailyMaxDisplayCount")          val dailyMaxDisplayCount: Int,
    @SerializedName("preloadAfterAdCloseSwitch")     val preloadAfterAdCloseSwitch: Int,
    @SerializedName("samplingRatio")                 val samplingRatio: Int,
    @SerializedName("scheduledCacheTimeSeconds")     val scheduledCacheTimeSeconds: Int,
    @SerializedName("smartWaterfallStrategyControlCount") val smartWaterfallStrategyControlCount: Int,
    @SerializedName("smartWaterfallSwitch")          val smartWaterfallSwitch: Int,
)
