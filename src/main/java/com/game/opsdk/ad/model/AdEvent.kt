/*
 * Carries one ad event's attributes under Gson serialized names and flattens them into a
 * string-keyed map for reporting. toMap writes each non-null optional field under its serialized
 * key, always adds the timestamp, then merges extraParams last.
 */
package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

/**
 * 广告事件数据类
 * 用于定义各种广告事件的通用属性
 */
data class AdEvent(
    // 以下为可统一提供的事件参数
    @SerializedName("ad_type")
    val adType: String? = null, // 可选，广告类型（插页、激励、Banner、开屏等）
    @SerializedName("ad_unit_id")
    val adUnitId: String? = null, // 可选，广告单元ID
    @SerializedName("secondary_ad_unit_id")
    val secondaryAdUnitId: String? = null, // 可选，二级广告单元ID
    @SerializedName("secondary_network")
    val secondaryNetwork: String? = null, // 可选，二级广告网络
    @SerializedName("ad_value")
    val adValue: Double? = null, // 可选，广告价值
    @SerializedName("ad_currency")
    val adCurrency: String? = null, // 可选，广告价值币种（如USD、CNY，ISO 4217标准）
    @SerializedName("ad_network")
    val adNetwork: String? = null, // 可选，广告网络（admob/meta等）
    @SerializedName("ad_format")
    val adFormat: String? = null, // 可选，广告格式（插页、激励、Banner、开屏等）
    @SerializedName("ad_placement")
    val adPlacement: String? = null, // 可选，广告位标识（唯一标识）
    
    // 以下为必须提供的事件参数
    @SerializedName("event_type")
    val eventType: String? = null, // 必须，事件类型（用于区分不同事件）
    @SerializedName("event_timestamp")
    val eventTimestamp: Long = System.currentTimeMillis(), // 必须，事件时间戳（单位：毫秒）
    
    // 额外参数（不管是哪个事件都有可能存在的额外参数）
    @SerializedName("extra_params")
    val extraParams: Map<String, Any>? = null
) {
    /**
     * Empty, but lets extension functions be declared on AdEvent.Companion.
     */
    companion object

    /**
     * 将广告事件转换为Map参数
     */
    fun toMap(): Map<String, Any> {
        // Only non-null values are put in, so a null field is left out of the map rather than
        // mapped to null.
        val map = mutableMapOf<String, Any>()
        
        // 添加可选参数
        adType?.let { map["ad_type"] = it }
        adUnitId?.let { map["ad_unit_id"] = it }
        secondaryAdUnitId?.let { map["secondary_ad_unit_id"] = it }
        secondaryNetwork?.let { map["secondary_network"] = it }
        // Zero is kept, since only null is skipped: an adValue of 0.0 still yields ad_value 0.0.
        adValue?.let { map["ad_value"] = it }
        adCurrency?.let { map["ad_currency"] = it }
        adNetwork?.let { map["ad_network"] = it }
        // adFormat 字段不上传
        adPlacement?.let { map["ad_placement"] = it }
        
        // 添加必须参数
        map["event_timestamp"] = eventTimestamp
        
        // 添加额外参数
        extraParams?.let { map.putAll(it) }
        
        // Because extraParams are merged after the fixed keys, an extra entry such as
        // event_timestamp overrides the field value; eventType is never written here.
        return map
    }
}
