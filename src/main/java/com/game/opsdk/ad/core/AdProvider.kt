/*
 * Contract an ad platform implements. initialize reports success as a boolean. getAdLoader returns
 * a nullable loader. Consent and age flags are set through dedicated calls.
 */
package com.game.opsdk.ad.core

import android.app.Application
import ad.analytics.config.ReservedMarker
import com.game.opsdk.ad.config.AdConfig

/**
 * 广告平台（当前仅 MAX）
 */
interface AdProvider {
    val providerName: String
    fun initialize(application: Application, config: AdConfig): Boolean
    fun isInitialized(): Boolean
    fun destroy()
    fun addTestDevice(deviceId: String)
    fun getAdLoader(adType: AdType): ReservedMarker?
    fun setAgeRestrictedUser(isAgeRestricted: Boolean)
    fun setUserConsent(hasConsent: Boolean)
    fun supportsAdType(adType: AdType): Boolean
}
