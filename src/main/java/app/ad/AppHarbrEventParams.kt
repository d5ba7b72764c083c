package app.ad

/**
 * AppHarbr事件参数
 */
data class AppHarbrEventParams(
    val natAdUnitId: String?,
    val appharbrMaterialSwitch: String?,
    val appharbrVoiceSwitch: String?
)
