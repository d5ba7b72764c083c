/*
 * Returns a device UUID by checking a volatile in-memory cache first, then the op_bi_device_uuid
 * preference read through UuidStorage. Only when both are empty does it generate a new value with
 * DeviceUuidGenerator, cache it and save it through storage.
 */
package app.abtest

import android.content.Context
import android.text.TextUtils
import app.ad.DeviceUuidGenerator
import app.ad.UuidStorage

/**
 * 设备唯一标识提供器
 */
class DeviceUuidProvider(context: Context) {

    private val generator = DeviceUuidGenerator(context)
    internal val storage = UuidStorage(context)

    @Volatile
    private var _cachedUuid: String = ""

    /**
     * 获取设备唯一标识（UUID）
     * 优先从缓存读取，缓存为空时重新生成并保存
     *
     * @return 设备唯一标识字符串
     */
    fun getUuid(): String {
        // 内存缓存存在直接返回
        if (!_cachedUuid.isNullOrEmpty()) {
            return _cachedUuid
        }

        // 从SP读取，若SP中存在直接返回
        val spUuidNew = getUuidFromSPNew()
        // An empty or missing stored value falls through to generation; this includes the empty
        // string returned by the catch in getUuidFromSPNew.
        if (!TextUtils.isEmpty(spUuidNew)) {
            _cachedUuid = spUuidNew
            return spUuidNew
        }

        // 生成新的UUID并保存
        val newUuid = generator.generateUuid()
        _cachedUuid = newUuid
        storage.saveUuid(newUuid)
        return newUuid
    }

    /**
     * 从新版SP获取UUID
     */
    private fun getUuidFromSPNew(): String {
        return try {
            storage.getPrefs()?.getString("op_bi_device_uuid", "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
