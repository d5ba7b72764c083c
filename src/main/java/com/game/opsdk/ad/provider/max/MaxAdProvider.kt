/*
 * Adapts the MAX SDK to AdProvider by forwarding calls to MaxAdSDK, which holds the SDK state
 * itself. initialize keeps the Application, requires a non-empty AdAppInfo.sdkKey, applies
 * BrazilConsent and then starts MaxAdSDK, adding test devices only on success. The consent and Do
 * Not Sell setters need the stored Application, so they only log a warning until initialize has
 * run. Ad objects are built elsewhere, through the factories that registerAdFactories gives
 * AdRequestDispatcher under the key max.
 */
package com.game.opsdk.ad.provider.max

import android.app.Application
import ad.analytics.config.ReservedMarker
import analytics2.AdAppInfo
import norrelia.BrazilConsent
import com.game.opsdk.ad.config.AdConfig
import com.game.opsdk.ad.core.AdProvider
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.dispatcher.AdRequestDispatcher
import com.game.opsdk.utils.log.OpLogUtil

/**
 * AppLovin MAX 广告提供商
 */
class MaxAdProvider : AdProvider {

    override val providerName = "MAX"
    private val loaders = mutableMapOf<AdType, ReservedMarker>()
    /**
     * Set by initialize and cleared by destroy; the consent setters read it.
     */
    private var application: Application? = null

    override fun addTestDevice(deviceId: String) {
        MaxAdSDK.addTestDevice(deviceId)
    }
    
    /**
     * After this, the setters only warn until initialize runs again.
     */
    override fun destroy() {
        loaders.clear()
        application = null
        MaxAdSDK.destroy()
        OpLogUtil.d(msg = "MaxAdProvider 已销毁")
    }

    override fun getAdLoader(adType: AdType): ReservedMarker? {
        OpLogUtil.w(msg = "getAdLoader() 已废弃，请使用 AdRequestDispatcher")
        return null
    }
    
    override fun initialize(application: Application, config: AdConfig): Boolean {
        // The check reads MaxAdSDK, so a repeated call returns true without replacing the stored
        // Application or adding test devices again.
        if (isInitialized()) {
            return true
        }

        // This is stored before the key check, so the setters work even when initialize then
        // returns false.
        this.application = application

        // A null sdkKey becomes an empty string and fails the check below.
        val sdkKey = AdAppInfo.sdkKey ?: ""
        if (sdkKey.isEmpty()) {
            OpLogUtil.e(msg = "MaxAdSDK sdkKey 为空，无法初始化")
            return false
        }
        
        OpLogUtil.d(msg = "")
        
        // 在 Max SDK 初始化前调用
        BrazilConsent.applyOnInit(application)
        
        // 初始化 Max SDK
        val initSuccess = MaxAdSDK.initialize(
            application,
            sdkKey,
            config.enableDebug
        )

        if (initSuccess) {
            // 添加测试设备
            config.testDeviceIds?.forEach { deviceId ->
                addTestDevice(deviceId)
            }
        }

        return initSuccess
    }
    
    override fun isInitialized(): Boolean {
        return MaxAdSDK.isInitialized()
    }
    
    override fun setAgeRestrictedUser(isAgeRestricted: Boolean) {
        val application = this.application
        if (application != null) {
            MaxAdSDK.setIsAgeRestrictedUser(application, isAgeRestricted)
            OpLogUtil.d(msg = "年龄限制用户已设置: $isAgeRestricted")
        } else {
            OpLogUtil.w(msg = "Application 不可用，无法设置年龄限制用户")
        }
    }
    
    override fun setUserConsent(hasConsent: Boolean) {
        val application = this.application
        if (application != null) {
            MaxAdSDK.setHasUserConsent(application, hasConsent)
            OpLogUtil.d(msg = "用户同意状态已设置: $hasConsent")
        } else {
            OpLogUtil.w(msg = "Application 不可用，无法设置用户同意状态")
        }
    }
    
    /**
     * This is not part of AdProvider, so callers need a MaxAdProvider reference to reach it.
     */
    fun setDoNotSell(doNotSell: Boolean) {
        val application = this.application
        if (application != null) {
            MaxAdSDK.setDoNotSell(application, doNotSell)
            OpLogUtil.d(msg = "$doNotSell")
        } else {
            OpLogUtil.w(msg = "Application 不可用，无法设置 Do Not Sell 状态")
        }
    }
    
    /**
     * Any other AdType is reported as unsupported.
     */
    override fun supportsAdType(adType: AdType): Boolean {
        return when (adType) {
            AdType.REWARDED,
            AdType.INTERSTITIAL,
            AdType.BANNER -> true
            else -> false
        }
    }
    
    /**
     * 注册广告工厂到 AdRequestDispatcher
     * 注册后，AdRequestDispatcher 可以通过 "max" 创建对应的广告实例
     */
    internal  fun registerAdFactories() {

        // Uses max, the same lowercase name AdProviderFactory falls back to, and each lambda
        // builds a new ad object on every call.
        AdRequestDispatcher.registerRewardAdFactory("max") {
            MaxRewardAd()
        }
        AdRequestDispatcher.registerInterstitialAdFactory("max") {
            MaxInterstitialAd()
        }
        AdRequestDispatcher.registerBannerAdFactory("max") {
            MaxBannerAd()
        }

        OpLogUtil.d(msg = "MAX 广告工厂已注册到 AdRequestDispatcher")
    }
}
