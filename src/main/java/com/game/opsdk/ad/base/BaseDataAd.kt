/*
 * Holds the configuration and lifecycle state shared by every ad type. initFromAdData copies an
 * OPAdData's unit config into plain fields. Subclass notify methods flip five atomic flags through
 * the mark methods. isAdReady and isAdShowing read those flags, and resetState and destroy clear
 * them. No method here loads or shows an ad; that is left to subclasses.
 */
package com.game.opsdk.ad.base

import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import com.game.opsdk.ad.appharbr.OPAppHbrInitializer
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.utils.log.OpLogUtil
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 广告抽象基类
 * 提供平台统一的广告管理功能
 */
abstract class BaseDataAd {

    /**
     * This object is the one isAdReady writes position and adShowId into, and destroy sets it to
     * null.
     */
    internal var adData: OPAdData? = null

    // 基础属性
    var activity: Activity? = null
    var platform: String = ""
    var appId: String = ""
    var adType: Int = 0
    var zoneId: String = ""

    /**
     * Holds the Activity weakly, so this ad does not keep a finished Activity in memory.
     */
    var activityRef: WeakReference<Activity>? = null
    var orientation: Int = Configuration.ORIENTATION_PORTRAIT

    // 请求配置
    var reqMaxTime: Int = 0
    var requestTimeout: Int = 15000

    // 重试相关
    var retryAttempt: Int = 0
    var retryRunnable: Runnable? = null
    var retryHandler: Handler? = null

    // 广告状态管理
    val isLoadSuccess = AtomicBoolean(false)
    val hasError = AtomicBoolean(false)
    val hasShown = AtomicBoolean(false)
    val hasClosed = AtomicBoolean(false)
    val hasReward = AtomicBoolean(false)

    // 广告位ID
    internal var placementId: String = ""

    // 是否启用瀑布流
    var isWaterfallEnabled: Boolean = false

    // 瀑布流策略
    internal var reqAutoTime: Int = 0
    internal var reqAfterClose: Boolean = false // 关闭后请求
    var waterfallStrategy: Int = 0

    // eCPM相关
    var isAppHarBrEnabled: Boolean = false
    var currentEcpm: Double = 0.0

    /**
     * 从AdData初始化必要属性
     */
    fun initFromAdData(adData: OPAdData) {
        // Each switch is true only when its config value equals 1; 0, 2 or any other value gives
        // false.
        val adUnitConfig = adData.adUnitConfigs
        this.adData = adData
        this.placementId = adData.adUnitId
        // 请求配置
        this.reqAfterClose = adUnitConfig.reqAfterCls == 1
        this.reqAutoTime = adUnitConfig.reqAutoT
        this.reqMaxTime = adUnitConfig.reqMaxT

        // 瀑布流配置
        this.isWaterfallEnabled = adUnitConfig.maxUsrLevelCtrl == 1
        this.waterfallStrategy = adUnitConfig.maxWtfStrategy

        // AppHarbr配置
        this.isAppHarBrEnabled = adUnitConfig.appharbrMaterialSwitch == 1
        OpLogUtil.d("本次加载的广告位: positionId=$placementId, waterfallEnabled=$isWaterfallEnabled" )
    }

    /**
     * 设置Activity引用
     */
    fun setActivityRef(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * 销毁资源，由各平台实现
     */
    open fun destroy() {
        // 清理业务数据
        activityRef?.clear()
        activityRef = null
        adData = null

        // 重置状态
        resetState()
    }

    /**
     * 检查广告是否就绪
     */
    open fun isAdReady(
        sendEvent: Boolean = false,
        position: String? = null,
        adShowId: String? = null
    ): Boolean {
        // Fields are written only when sendEvent is true and the value is non-empty. When adData
        // is null, the writes are skipped without error.
        if (sendEvent) {
            // 更新必要参数
            if (!position.isNullOrEmpty()) {
                adData?.position = position
            }
            if (!adShowId.isNullOrEmpty()) {
                adData?.adShowId = adShowId
            }
        }
        OpLogUtil.d("isAdReady:sendEvent = $sendEvent,   position =  ${adData?.position}, adShowId =  ${adData?.adShowId}")
        // hasShown is not checked, so an ad that was loaded and shown but not yet closed still
        // reports ready.
        return isLoadSuccess.get() && !hasError.get() && !hasClosed.get()
    }

    /**
     * 检查广告是否正在展示
     */
    fun isAdShowing(): Boolean {
        return hasShown.get() && !hasClosed.get()
    }

    /**
     * 检查AppHarbr是否启用
     */
    fun getIsAppHarBrEnabled(): Boolean {
        // AppHarbr counts as enabled only when the global initializer reports init and this unit's
        // material switch was 1.
        return OPAppHbrInitializer.isInit() && isAppHarBrEnabled
    }


    /**
     * 标记当前平台广告为正在展示
     */
    fun markAsShowing() {
        markShown()
        // Clearing hasClosed lets a later close notification go through again, including past
        // BaseBannerAd's duplicate-close guard.
        hasClosed.set(false)
        OpLogUtil.d("OPAdLog","广告已标记为正在展示: $placementId")
    }

    /**
     * 标记加载失败
     */
    fun markLoadFailed() {
        isLoadSuccess.set(false)
        hasError.set(true)
    }

    /**
     * 标记加载成功
     */
    fun markLoadSuccess() {
        isLoadSuccess.set(true)
        hasError.set(false)
    }

    /**
     * 标记广告已展示
     */
    fun markShown() {
        hasShown.set(true)
    }

    /**
     * This clears hasShown, the reverse of markShown.
     */
    fun markShowed() {
        hasShown.set(false)
    }

    /**
     * 标记广告已关闭
     */
    fun markClosed() {
        hasClosed.set(true)
    }

    /**
     * 标记获得奖励
     */
    fun markRewarded() {
        hasReward.set(true)
    }

    /**
     * 重置广告状态
     */
    fun resetState() {
        // Only the five flags and currentEcpm are reset. Retry fields, config fields and adData
        // are left unchanged.
        isLoadSuccess.set(false)
        hasError.set(false)
        hasShown.set(false)
        hasClosed.set(false)
        hasReward.set(false)
        currentEcpm = 0.0
    }

    /**
     * 智能eCPM处理
     */
    var ecpmValue: Double
        get() = currentEcpm
        set(ecpm) {
            // The setter stores ecpm × 1000 and the getter returns that stored value. For example,
            // setting 0.002 reads back as 2.0, not 0.002.
            currentEcpm = ecpm * 1000
        }
}
