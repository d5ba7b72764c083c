/*
 * Loads the SDK's base configuration through ConfigLoader and keeps it in a volatile cache that
 * the getters read without locking. initialize runs the load on the calling thread, while
 * initializeAsync launches it on an IO coroutine and returns at once. Both refuse to start when a
 * load has already finished, another is marked in progress, or the user has not unlocked the
 * device. The cache is written before the caller's callback runs, and the initialized flag is set
 * only after that callback returns. Until a load returns a config, the config getters return null,
 * and reset empties the cache so a later call can load again.
 */
package com.game.opsdk.core.config

import android.content.Context
import android.os.UserManager
import com.game.opsdk.model.AnalyticsWithApp
import com.game.opsdk.model.App
import com.game.opsdk.model.BaseConfigCollection
import com.game.opsdk.utils.log.OpLogUtil
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BaseConfigManager {

    private const val TAG = "BaseConfigManager"

    // 全局共享数据（SDK运行期间不变，读多写少）
    @Volatile
    private var cachedConfig: BaseConfigCollection? = null

    // 初始化状态
    @Volatile
    private var initialized = false

    /**
     * Set just before a load starts and cleared in its finally block whatever the outcome; while
     * it is true, a call that finds initialized still false returns false without invoking the
     * callback.
     */
    @Volatile
    private var initializing = false

    /**
     * Created on the first initializeAsync call; the SupervisorJob keeps one failed load from
     * cancelling the scope, so later launches still run.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * 同步初始化配置（直接在当前线程执行）
     *
     * @param context 应用上下文
     * @param onInitialized 可选的回调，初始化完成后通知（可以在任意线程调用）
     * @return 是否初始化成功
     */
    fun initialize(
        context: Context,
        onInitialized: ((BaseConfigCollection?) -> Unit)? = null
    ): Boolean {
        // 避免重复初始化
        if (initialized) {
            OpLogUtil.d(TAG, "配置已初始化，直接返回缓存")
            cachedConfig?.let { onInitialized?.invoke(it) }
            // Returns false even though the config is ready, so callers must check isInitialized
            // rather than this result to learn whether a config exists.
            return false
        }

        // 检查是否正在初始化中
        if (initializing) {
            OpLogUtil.d(TAG, "配置正在初始化中，同步方法不等待，返回 false")
            return false
        }

        // 如果设备未解锁，避免在非 DE 存储读取加密文件
        if (!isDeviceUnlocked(context)) {
            OpLogUtil.w(TAG, "设备未解锁，同步初始化失败（Direct Boot）")
            // The callback is not invoked and no retry is scheduled here; the caller learns of the
            // refusal only from the false result.
            return false
        }

        initializing = true
        OpLogUtil.d(TAG, "开始同步初始化配置（当前线程）...")

        var delivered = false
        return try {
            // 可以直接在当前线程执行耗时操作（设备已解锁，文件系统已就绪）
            val loadedConfig = ConfigLoader.loadConfig(context)
            if (loadedConfig != null) {
                // The cache is written before the callback runs, so code called from the callback
                // can already read getConfig().
                cachedConfig = loadedConfig
                // 执行所有初始化相关的回调
                delivered = true
                onInitialized?.invoke(loadedConfig)

                // Set after the callback. If the callback throws, it is not called again, and
                // initialized stays false while cachedConfig keeps the value.
                initialized = true
                OpLogUtil.d(TAG, "配置同步初始化成功")
                true
            } else {
                OpLogUtil.e(TAG, "配置同步初始化失败：读取配置返回 null")
                false
            }
        } catch (e: SecurityException) {
            // 捕获安全异常，避免 SDK 崩溃
            OpLogUtil.e(TAG, "配置同步初始化安全异常（可能是设备锁定导致）", e)
            // Every exception path reports null to the callback, unless it already had the
            // config, so a caller waiting on it is released.
            if (!delivered) onInitialized?.invoke(null)
            false
        } catch (e: IOException) {
            // IO 异常单独处理，方便排查
            OpLogUtil.e(TAG, "配置同步初始化 IO 异常", e)
            if (!delivered) onInitialized?.invoke(null)
            false
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "配置同步初始化异常", e)
            if (!delivered) onInitialized?.invoke(null)
            false
        } finally {
            // Runs on every path, including a throwing callback, so a failed load never blocks
            // later calls.
            initializing = false
        }
    }

    /**
     * 异步初始化配置（在后台线程执行）
     *
     * @param context 应用上下文
     * @param onInitialized 可选的回调，初始化完成后通知
     * @return 是否需要执行初始化（如果已初始化或正在初始化则返回 false）
     */
    fun initializeAsync(
        context: Context,
        onInitialized: ((BaseConfigCollection?) -> Unit)? = null
    ): Boolean {
        // 避免重复初始化
        if (initialized) {
            OpLogUtil.d(TAG, "配置已初始化，直接返回缓存")
            cachedConfig?.let { onInitialized?.invoke(it) }
            return false
        }

        // 检查是否正在初始化中
        if (initializing) {
            OpLogUtil.d(TAG, "配置正在初始化中，等待完成...")
            return false
        }

        // 如果设备未解锁，延迟初始化避免 Direct Boot 问题
        if (!isDeviceUnlocked(context)) {
            OpLogUtil.w(TAG, "设备未解锁，延迟配置初始化以避免 Direct Boot 相关问题")
            return false
        }

        initializing = true
        OpLogUtil.d(TAG, "开始异步初始化配置...")

        // Everything in this block runs on an IO thread; the true result below only means a load
        // was launched, not that it succeeded.
        scope.launch(Dispatchers.IO) {
            var delivered = false
            try {
                val loadedConfig = ConfigLoader.loadConfig(context)
                if (loadedConfig != null) {
                    cachedConfig = loadedConfig
                    // 执行所有初始化相关的回调
                    delivered = true
                    // On success the callback runs on this IO thread, while both failure paths
                    // switch to the main thread, so the callback may run on either thread.
                    onInitialized?.invoke(loadedConfig)

                    // Reached only if the callback returns normally; if it throws, the catch below
                    // logs it and skips the null report because delivered is set, leaving
                    // initialized false with the config still cached.
                    initialized = true
                    OpLogUtil.d(TAG, "配置异步初始化成功")
                } else {
                    OpLogUtil.e(TAG, "配置异步初始化失败：读取配置返回 null")
                    // 通知失败
                    delivered = true
                    // If the callback throws here, the catch below does not call it again, since
                    // delivered is already true.
                    withContext(Dispatchers.Main) {
                        onInitialized?.invoke(null)
                    }
                }
            } catch (e: Exception) {
                OpLogUtil.e(TAG, "配置异步初始化异常", e)
                if (!delivered) try {
                    // This failure callback is wrapped in its own try, so an exception it throws
                    // is only logged and cannot escape the coroutine.
                    withContext(Dispatchers.Main) {
                        onInitialized?.invoke(null)
                    }
                } catch (callbackError: Exception) {
                    OpLogUtil.e(TAG, "配置异步初始化失败回调异常", callbackError)
                }
            } finally {
                initializing = false
            }
        }

        return true
    }

    /**
     * 获取完整配置
     * 注意：初始化必须通过显式调用 initialize() 或 initializeAsync() 来完成
     * 如果配置未初始化，会返回 null（线程安全的读操作，volatile 保证可见性）
     * 读多写少场景，volatile 优先
     */
    fun getConfig(): BaseConfigCollection? {
        // 如果配置未初始化，返回 null（配置初始化必须通过显式调用 initialize() 或 initializeAsync() 来完成）
        // 读多写少场景，volatile 优先
        return cachedConfig
    }

    /**
     * 便捷方法：获取 AnalyticsWithApp，未初始化时返回 null
     */
    fun getAnalyticsWithApp(): AnalyticsWithApp? = cachedConfig?.getAnalyticsWithApp()

    /**
     * 便捷方法：获取 App，未初始化时返回 null
     */
    fun getApp(): App? = cachedConfig?.app

    /**
     * 添加配置初始化完成的回调（已废弃）
     * 推荐使用 initialize() 或 initializeAsync() 方法传入回调
     * @deprecated 监听器机制已废弃，因为 initialize() 通常在使用前就会完成
     */
    @Suppress("unused")
    @Deprecated(
        message = "监听器机制已废弃，因为 initialize() 通常在使用前就会完成",
        replaceWith = ReplaceWith("")
    )
    /**
     * Calls the listener only when a config is already cached; otherwise the listener is neither
     * stored nor called later.
     */
    fun addListener(listener: ConfigInitializedListener) {
        cachedConfig?.let {
            // 如果已经初始化，立即回调
            try {
                listener.onConfigInitialized(it)
            } catch (e: Exception) {
                OpLogUtil.e(TAG, "通知监听器失败", e)
            }
            return
        }
    }

    /**
     * 移除监听器（已废弃）
     * @deprecated 监听器机制已废弃，因为 initialize() 通常在使用前就会完成
     */
    @Suppress("unused")
    @Deprecated(
        message = "监听器机制已废弃，因为 initialize() 通常在使用前就会完成",
        replaceWith = ReplaceWith("")
    )
    fun removeListener(listener: ConfigInitializedListener) {
        // 监听器机制已废弃，保留方法以保持 API 兼容性
        // 不再使用监听器机制，因为 initialize() 通常在使用前就会完成
    }

    /**
     * 检查配置是否已初始化
     */
    val isInitialized: Boolean
        get() = initialized

    /**
     * Reads a raw asset through ConfigLoader without touching the cache or the init flags; a null
     * result and a thrown exception both come back as null.
     */
    fun readConfigFromAssets(context: Context, fileName: String): String? {
        return try {
            val result = ConfigLoader.readAsset(context, fileName)
            if (result != null) {
                OpLogUtil.d(TAG, "读取配置文件成功: $fileName")
            } else {
                OpLogUtil.e(TAG, "读取配置文件失败: $fileName，返回 null")
            }
            result
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "读取配置文件异常: $fileName", e)
            null
        }
    }

    /**
     * 重置配置
     */
    fun reset() {
        // initializing is left unchanged, so a load still in flight finishes afterwards, fills the
        // cache and sets initialized again.
        cachedConfig = null
        initialized = false

        OpLogUtil.d(TAG, "配置已重置")
    }

    /**
     * 检查设备是否已解锁（用于判断是否可以安全访问加密存储）
     * 设备刚启动到用户解锁前，加密的数据目录可能不可访问
     */
    private fun isDeviceUnlocked(context: Context): Boolean {
        return try {
            // Every uncertain case counts as unlocked: a missing UserManager or any exception
            // returns true, so only a definite false from isUserUnlocked blocks initialization.
            val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager
            // userManager 为 null 时，表示 UserManager 不可用，默认认为已解锁
            // isUserUnlocked 返回 true 表示用户已解锁，可以访问加密存储
            userManager?.isUserUnlocked ?: true
        } catch (e: SecurityException) {
            // 如果权限不足等原因无法检查，默认认为已解锁
            OpLogUtil.w(TAG, "检查设备解锁状态权限异常，假设已解锁", e)
            true
        } catch (e: Exception) {
            // 如果出现其他异常，默认认为已解锁
            OpLogUtil.w(TAG, "检查设备解锁状态失败，假设已解锁", e)
            true
        }
    }
}
