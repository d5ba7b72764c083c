/*
 * The keys under which AdapterManager registers and looks up analytics adapters.
 */
package app.ad

/** 分析平台名称。 */
enum class AdapterName {
    BISDK,
    FIREBASE,
    APPSFLYER,
    FACEBOOK
}
