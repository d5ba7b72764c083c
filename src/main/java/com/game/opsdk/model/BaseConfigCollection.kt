/*
 * Gson-mapped top-level config. getAnalyticsWithApp pairs its analytics and app sections into one
 * AnalyticsWithApp object.
 */
package com.game.opsdk.model

import com.google.gson.annotations.SerializedName

data class BaseConfigCollection(
    @SerializedName("analytics")
    val analytics: Analytics,

    @SerializedName("app")
    val app: App
) {
    fun getAnalyticsWithApp(): AnalyticsWithApp {
        return AnalyticsWithApp(analytics, app)
    }
}
