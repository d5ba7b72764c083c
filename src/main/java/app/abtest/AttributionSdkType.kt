/*
 * value matches the config's attributionSdkType; displayName and sdkName are only labels.
 */
package app.abtest

/** 支持的归因 SDK；[value] 为配置中的 attributionSdkType。 */
enum class AttributionSdkType(val value: String, val displayName: String, val sdkName: String) {
    APPSFLYER("appsflyer", "AppsFlyer", "AppsFlyer SDK"),
    ADJUST("adjust", "Adjust", "Adjust SDK")
}
