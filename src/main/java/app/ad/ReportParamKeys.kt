/*
 * Defines the string keys for report parameters, grouped into app, device, ad and identity fields,
 * so callers refer to these constants and each key is spelled in one place.
 */
package app.ad

/**
 * 上报参数键定义
 */
object ReportParamKeys {
    // 应用信息
    const val firstAppVersion = "first_app_version"
    const val appVersion = "app_version"
    const val createDate = "create_dt"
    
    // 设备信息
    const val country = "country"
    const val deviceCategory = "device_category"
    const val deviceRam = "device_ram"
    const val deviceResolutionType = "device_resolution_type"
    const val livingDays = "living_days"
    const val osVersion = "os_version"
    
    // 广告信息
    const val mediaSource = "media_source"
    const val campaignId = "campaign_id"
    
    // 标识信息
    const val hasAdvertisingId = "has_advertising_id"
    const val userTags = "user_tags"
}
