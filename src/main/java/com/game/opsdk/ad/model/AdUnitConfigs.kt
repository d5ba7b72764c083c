package com.game.opsdk.ad.model

data class AdUnitConfigs (
    val appharbrMaterialSwitch: Int,
    //是否屏蔽
    val maxUsrLevelCtrl: Int,
    //最大等级
    val maxWtfStrategy: Int,
    val reqAfterCls: Int,
    //关闭是否刷新
    val reqAutoT: Int,
    //自动刷新时间
    val reqMaxT: Int,
    //广告请求时间
    val adRequestTimeoutSeconds: Int,
    //广告请求时间
    val samplingRatio: Int,
    //采样率
)
