package app.abtest

/** 归因 SDK 初始化结果监听。 */
interface AttributionListener {
    fun onAttributionInitSuccess()
    fun onAttributionInitFailed(error: String)
}
