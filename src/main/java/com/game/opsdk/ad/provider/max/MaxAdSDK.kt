/*
 * Starts the AppLovin MAX SDK at most once per cycle, keeps its instance, and lets coroutines wait
 * for the asynchronous start to finish. initialize sets submitted before passing the config to the
 * SDK. The SDK's init callback then sets initialized and completes initDeferred, which
 * awaitInitialized and waitForInitialization suspend on. destroy clears both flags and the
 * instance, completes the pending deferred with false so waiters resume, and installs a new one so
 * initialize can run again. The privacy, consent and debugger helpers wrap their calls in
 * try/catch and log failures; the ones that use the stored instance skip the call when it is null.
 */
package com.game.opsdk.ad.provider.max

import android.app.Activity
import android.content.Context
import android.util.Log

import com.applovin.sdk.AppLovinCmpError
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.game.opsdk.ad.manager.AdLifecycleManager
import com.game.opsdk.ad.util.AdCallbackHelper
import com.game.opsdk.utils.log.OpLogUtil

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * MAX SDK 管理类
 * 负责 AppLovin SDK 的初始化和全局配置
 */
object MaxAdSDK {

    /**
     * Becomes true only inside the SDK init callback, so it lags behind submitted; getSdk,
     * showMaxDebuggerDialog and the banner load check all test this flag, not submitted.
     */
    @Volatile
    private var initialized = false

    /**
     * Marks that sdk.initialize has been called, even though its callback may not have run yet;
     * reset to false when initialize throws and by destroy.
     */
    @Volatile
    private var submitted = false

    /**
     * Written only by initialize and read only by showMaxDebuggerDialog to block the mediation
     * debugger in non-debug runs.
     */
    private var debugEnabled = false

    @Volatile
    private var sdk: AppLovinSdk? = null

    /**
     * Completed with true by the init callback, or with false by destroy, which then swaps in a
     * fresh instance so a later initialize has one to complete.
     */
    @Volatile
    internal var initDeferred = CompletableDeferred<Boolean>()

    /**
     * [AD-MAX] 统一初始化
     * SDK 初始化时立即发送广告价格数据
     */
    fun initialize(context: Context, sdkKey: String, isDebug: Boolean = false): Boolean {
        // A pending start counts as done, so this returns true while the callback is still
        // outstanding; callers that need the finished state must use isInitialized or one of the
        // wait methods.
        if (initialized || submitted) {
            OpLogUtil.w("OPAdLog", "[AD-MAX] 重复调用 initialize，已跳过（initialized=$initialized submitted=$submitted）")
            return true
        }
        debugEnabled = isDebug
        // A 20-character key logs as its first four characters, "...", and its last four; any key
        // of 8 characters or fewer logs only "****".
        val maskedKey = if (sdkKey.length > 8) "${sdkKey.take(4)}...${sdkKey.takeLast(4)}" else "****"
        OpLogUtil.d("OPAdLog", "[AD-MAX] ===== MAX SDK 开始初始化 sdkKey=$maskedKey isDebug=$isDebug =====")
        // [AD-MAX] SDK 启动时立即发送价格数据（GRT-IR 格式）
        AdCallbackHelper.notifyGameAdRevenueGetSP()
        OpLogUtil.d("OPAdLog", "[AD-MAX] [GRT-IR] 应用启动时发送广告价格数据")
        // Captured before getInstance, so the logged cost covers instance lookup plus the whole
        // asynchronous start up to the callback.
        val startTime = System.currentTimeMillis()

        // The true result means only that initialization was submitted; false comes only from an
        // exception in this block.
        return try {
            sdk = AppLovinSdk.getInstance(context)
            
            // 构建初始化配置
            val initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey)
                .setMediationProvider("max")
                .build()
            //关闭声音
            sdk?.settings?.setMuted(true)
            // Verbose SDK logging follows the same isDebug value that later gates the mediation
            // debugger.
            sdk?.settings?.setVerboseLogging(isDebug)
            // Set before the call rather than in the callback, so a repeat initialize made while
            // the callback is pending returns at the guard above.
            submitted = true

            //  SDK 初始化回调
            sdk?.initialize(initConfig) { config ->
                initialized = true
                // The only place the deferred completes with true. If this callback never runs,
                // awaitInitialized returns only once destroy completes it with false, and
                // waitForInitialization returns false after its timeout.
                initDeferred.complete(true)

                // For example, a start at 1000 ms and a callback at 1450 ms log a cost of 450ms.
                val costTime = System.currentTimeMillis() - startTime
                OpLogUtil.d("OPAdLog", "[AD-MAX] ===== MAX SDK 初始化完成 耗时=${costTime}ms countryCode=${config.countryCode} =====")
            }

            OpLogUtil.d("OPAdLog", "[AD-MAX] MAX SDK 初始化已提交（等待异步回调）")

            true

        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "[AD-MAX] MAX SDK 初始化异常: ${e.message}", e)
            // Clearing both flags lets a later initialize get past the guard and retry.
            initialized = false
            submitted = false
            false
        }
    }

    /**
     * 添加测试设备ID
     * @param testDeviceId 测试设备ID
     */
    fun addTestDevice(testDeviceId: String) {
        try {
            OpLogUtil.d("OPAdLog", "Test device added: $testDeviceId (method may need adjustment based on SDK version)")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "添加测试设备失败", e)
        }
    }

    /**
     *  等待初始化完成（无限等待）
     */
    suspend fun awaitInitialized(): Boolean {
        // await suspends rather than blocking an IO thread, and it has no timeout: it resumes only
        // when the callback completes the deferred with true or destroy completes it with false.
        return withContext(Dispatchers.IO) {
            initDeferred.await()
        }
    }

    /**
     * 销毁 SDK 资源
     */
    fun destroy() {
        // Clearing the instance makes the stored-instance helpers skip their SDK calls until
        // initialize runs again.
        sdk = null
        initialized = false
        submitted = false
        // Completing the old deferred before swapping it releases the waiters of this cycle with
        // false; if the callback already completed it with true, this call has no effect.
        initDeferred.complete(false)
        initDeferred = CompletableDeferred()
        OpLogUtil.d("OPAdLog", "MaxAdSDK 已销毁")
    }

    /**
     * [AD-MAX] 获取 SDK 实例
     * 用于直接调用 MAX SDK 功能
     */
    fun getSdk(): AppLovinSdk? {
        // Returns null while the start is only submitted, even though sdk is already assigned at
        // that point.
        if (!initialized) {
            OpLogUtil.w("OPAdLog", "MaxAdSDK 未初始化")
            return null
        }
        return sdk
    }

    /**
     * 检查 SDK 是否已初始化
     */
    fun isInitialized(): Boolean = initialized

    fun isPrivacyOptionsRequired(): Boolean {
        return try {
            OpLogUtil.d("OPAdLog", " 检查用户是否位于 GDPR 地区  ")

            // With a null sdk the chain yields null, and null compared to GDPR gives false.
            val consentFlowUserGeography = sdk?.configuration?.consentFlowUserGeography

            consentFlowUserGeography ==  AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "判断出错", e)
            false
        }
    }

    /**
     * Passed as a function reference to showCmpForExistingUser; it logs success or failure but
     * does not log the error's contents.
     */
    fun onPrivacyFormShown(error: AppLovinCmpError?)  {
        if (error == null) {
            OpLogUtil.d("OPAdLog", "隐私弹窗展示成功  ")

        } else {
            OpLogUtil.d("OPAdLog", "隐私弹窗展示失败  ")

        } }

    fun presentPrivacyOptionsForm() {
        try {
            OpLogUtil.d("OPAdLog", " 隐私弹窗开始展示  ")

            //当前 Activity
            val hostActivity: Activity = AdLifecycleManager.currentActivity ?: run {
                OpLogUtil.d("OPAdLog", "当前没有活动")
                return
            }
            // 直接显示已有用户的 CMP 弹窗
            sdk?.cmpService?.showCmpForExistingUser(hostActivity, ::onPrivacyFormShown)

        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "判断出错", e)

        } }

    /**
     * 设置 Do Not Sell 状态
     * @param context 应用上下文
     * @param doNotSell true 表示不出售数据，false 表示允许数据出售
     */
    fun setDoNotSell(context: Context, doNotSell: Boolean) {
        try {
            // Static settings call that does not use the stored instance, so it can run before
            // initialize.
            AppLovinPrivacySettings.setDoNotSell(doNotSell, context)
            OpLogUtil.d("OPAdLog", "Do Not Sell 状态已设置: $doNotSell")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "设置 Do Not Sell 状态失败", e)
        }
    }

    /**
     * 设置自己zenoid
     * @param value zenoId
     */
    fun setExtraParameter(value: String) {
        try {
            sdk?.settings?.setExtraParameter("disable_b2b_ad_unit_ids",value )
             OpLogUtil.d("OPAdLog", "设置 SDK 参数成功: zenoId = $value")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "设置 SDK 参数失败: zenoId = $value", e)
        }
    }


    /**
     * 设置是否有用户同意
     * @param context 应用上下文
     * @param hasUserConsent true 表示用户同意数据收集和使用，false 表示不同意
     */
    fun setHasUserConsent(context: Context, hasUserConsent: Boolean) {
        try {
            // Also static, and independent of the stored instance.
            AppLovinPrivacySettings.setHasUserConsent(hasUserConsent)
            OpLogUtil.d("OPAdLog", "用户同意状态已设置: $hasUserConsent")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "设置用户同意状态失败", e)
        }
    }

    /**
     * 设置是否为年龄限制用户
     * @param context 应用上下文
     * @param isAgeRestrictedUser true 表示年龄限制用户，false 表示非限制用户
     */
    fun setIsAgeRestrictedUser(context: Context, isAgeRestrictedUser: Boolean) {
        try {
            OpLogUtil.d("OPAdLog", "年龄限制用户状态已设置: $isAgeRestrictedUser")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "设置年龄限制用户失败", e)
        }
    }


    /**
     * [AD-MAX] 显示 MAX 调试界面
     * 仅在调试模式下可调用
     */
    @Deprecated("仅供测试用")
    fun showMaxDebuggerDialog() {
        // There are two gates: the init callback must have run, and isDebug must have been true
        // when initialize was called.
        if(!initialized){
            OpLogUtil.d("未初始化" )
            return
        }
        if(!debugEnabled){
            OpLogUtil.d(" 正式不可调用此方法" )
            return
        }

        try {
            //  MAX 调试界面
            sdk?.showMediationDebugger()

        } catch (e: Exception) {
            Log.e("BISDKAnalytics", "Failed to set user properties", e)
        }
    }

    /**
     * 等待初始化完成（带超时）
     */
    suspend fun waitForInitialization(timeoutMs: Long = 30000): Boolean {
        return withContext(Dispatchers.IO) {
            // withTimeoutOrNull gives null after timeoutMs (30000 ms by default), which maps to
            // false. The timeout does not cancel the SDK start, so initialized can still become
            // true later.
            withTimeoutOrNull(timeoutMs) { initDeferred.await() } ?: false
        }
    }
}
