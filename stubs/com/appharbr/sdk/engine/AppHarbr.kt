// Stand-in for the AppHarbr SDK (ad quality checks on MAX ads). initialize keeps each
// configuration in `configurations` and answers the listener. Each ad or banner handed to
// add* is kept in `monitored`; it is analyzed when its listener hears onAdLoaded (interstitial,
// rewarded: the listener returned wraps the one given and passes every call on) or when the banner
// view is first attached to a window. An analyzed ad is kept in `analyzed` and reported to its
// AHAnalyze: verified, or blocked when a setting says so. get*Result answers the same way.
// Settings: AppHarbr.blockReason (null by default): when set, every ad is blocked for this reason.
// AppHarbr.initFailure (null by default): when set, initialize fails with this reason.
package com.appharbr.sdk.engine

import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import com.appharbr.sdk.configuration.AHSdkConfiguration
import com.appharbr.sdk.engine.listeners.AHAnalyze
import com.appharbr.sdk.engine.listeners.AdAnalyzedInfo
import com.appharbr.sdk.engine.listeners.AdIncidentInfo
import com.appharbr.sdk.engine.listeners.OnAppHarbrInitializationCompleteListener
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

object AppHarbr {
    @JvmField var blockReason: String? = null
    @JvmField var initFailure: String? = null
    @JvmField val configurations = mutableListOf<AHSdkConfiguration>()
    @JvmField val monitored = mutableListOf<Any>()
    @JvmField val analyzed = mutableListOf<Any>()

    @JvmStatic
    fun initialize(context: Context, configuration: AHSdkConfiguration, listener: OnAppHarbrInitializationCompleteListener) {
        configurations += configuration
        val failure = initFailure
        if (failure == null) listener.onSuccess() else listener.onFailure(InitializationFailureReason(failure))
    }

    @JvmStatic fun getInterstitialResult(ad: Any) = result()
    @JvmStatic fun getRewardedResult(ad: Any) = result()
    @JvmStatic fun getRewardedInterstitialResult(ad: Any) = result()

    private fun result() = AdResult(if (blockReason != null) AdStateResult.BLOCKED else AdStateResult.VERIFIED)

    @JvmStatic
    fun addBannerView(adSdk: AdSdk, view: View, lifecycle: Lifecycle?, analyze: AHAnalyze) {
        monitored += view
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                analyze(adSdk, view, analyze)
            }
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    @JvmStatic
    fun <T : Any> addInterstitial(adSdk: AdSdk, ad: Any, listener: T, lifecycle: Lifecycle?, analyze: AHAnalyze): T =
        wrap(adSdk, ad, listener, analyze)

    @JvmStatic
    fun <T : Any> addRewardedAd(adSdk: AdSdk, ad: Any, listener: T, lifecycle: Lifecycle?, analyze: AHAnalyze): T =
        wrap(adSdk, ad, listener, analyze)

    /** A listener with the same interfaces as [listener] that analyzes [ad] on onAdLoaded first. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> wrap(adSdk: AdSdk, ad: Any, listener: T, analyze: AHAnalyze): T {
        monitored += ad
        val types = generateSequence<Class<*>>(listener.javaClass) { it.superclass }
            .flatMap { it.interfaces.asSequence() }.distinct().toList().toTypedArray()
        return Proxy.newProxyInstance(listener.javaClass.classLoader, types) { _, method, args ->
            if (method.name == "onAdLoaded") analyze(adSdk, ad, analyze)
            try {
                method.invoke(listener, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        } as T
    }

    private fun analyze(adSdk: AdSdk, ad: Any, listener: AHAnalyze) {
        analyzed += ad
        val unitId = runCatching { ad.javaClass.getMethod("getAdUnitId").invoke(ad) as? String }.getOrNull()
        val reason = blockReason
        if (reason == null) {
            listener.onAdAnalyzed(AdAnalyzedInfo(unitId, adSdk, null, AdStateResult.VERIFIED))
        } else {
            listener.onAdBlocked(AdIncidentInfo(unitId, adSdk, null, arrayOf(reason), arrayOf(reason), true))
        }
    }
}

enum class AdSdk { MAX }

/** The code the project reports is the ordinal. */
enum class AdStateResult { VERIFIED, BLOCKED, REPORTED }

class AdResult(val adStateResult: AdStateResult)

class InitializationFailureReason(val readableHumanReason: String)
