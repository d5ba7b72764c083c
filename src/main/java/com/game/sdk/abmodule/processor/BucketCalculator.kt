/*
 * Maps a device to a bucket number for an A/B experiment layer. getBucketId takes the modulus from
 * getModulus. With the AbUrlConfig debug flag on, it returns the group id directly. Otherwise it
 * hashes the layer id, the group id and a device UUID from resolveUuid with MD5, and reduces the
 * last 64 bits of the digest by the modulus. Any exception falls back to a hash of the layer id
 * plus the group id.
 */
package com.game.sdk.abmodule.processor

import app.ad.AbUrlConfig
import com.game.opsdk.uuid.OPUUIDManager
import com.game.opsdk.utils.ContextHolder
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.log.OpLogUtil
import java.security.MessageDigest

/**
 * 分桶计算器
 * 根据实验策略计算当前设备应该分配到哪个桶
 */
object BucketCalculator {

    /** expSchemaVer=1 时使用 100 个桶 */
    private const val MODULUS_V1 = 100
    /** expSchemaVer=2 时使用 1000 个桶 */
    private const val MODULUS_V2 = 1000

    /** 分桶格式版本：1=100桶（默认），2=1000桶 */
    const val SCHEMA_V1 = 1
    const val SCHEMA_V2 = 2

    /**
     * 根据分桶格式版本获取模数
     * @param expSchemaVer 1=100桶，2=1000桶，默认 1
     */
    fun getModulus(expSchemaVer: Int): Int = when (expSchemaVer) {
        // Only 2 selects 1000 buckets; 1, 0, negatives and any other value give 100.
        SCHEMA_V2 -> MODULUS_V2
        else -> MODULUS_V1
    }

    /**
     * 计算 bucketId
     * 使用 MD5(layerId+abTestGroupId+UUID) 的后 16 位对 modulus 取模
     * @param expSchemaVer 1=100桶，2=1000桶
     */
    fun getBucketId(
        layerId: String,
        abTestGroupId: Int,
        expSchemaVer: Int = SCHEMA_V1
    ): Int {
        val modulus = getModulus(expSchemaVer)
        try {
            // 开关：从 AbUrlConfig.isHttpDebugFlag() 读取
            // true = 使用测试数据（abTestGroupId 作为测试 bucketId）
            // false = 正常计算 bucketId（使用 MD5+UUID）
            if (AbUrlConfig.isHttpDebugFlag()) {
                // 使用测试数据：abTestGroupId 作为测试 bucketId
                val testBucketId = abTestGroupId

                OpLogUtil.d(
                    "ABModelTest",
                    "测试模式，使用测试数据，layerId=$layerId, abTestGroupId=$abTestGroupId, expSchemaVer=$expSchemaVer, modulus=$modulus"
                )

                // In debug mode the group id is returned without the modulo, so the result is not
                // bounded by modulus.
                return testBucketId
            }

            // 正常流程：计算 bucketId（使用 MD5+UUID）
            val uuid = resolveUuid()
            // The parts are joined with no separator; with an empty UUID every device gets the
            // same bucket for a given layer and group.
            val dataToHash = layerId + abTestGroupId.toString() + uuid
            val md5Hex = md5Hex(dataToHash)

            // 取 MD5 后 16 位
            val theLast16 = if (md5Hex.length >= 32) {
                // 16 hex digits are 64 bits, which fits exactly in a ULong, so the parse below
                // cannot overflow.
                md5Hex.substring(16)  // 后 16 位
            } else {
                md5Hex.substring(md5Hex.length / 2)  // 如果长度不够，取后半部分
            }

            // 转为无符号 Long 并取模（返回类型固定为 Int，expSchemaVer 仅控制 modulus）
            val number = theLast16.toULongOrNull(16) ?: 0u
            // Example: last digits 00000000000004d2 are 1234, giving bucket 34 with 100 buckets or
            // 234 with 1000.
            val bucketId = (number % modulus.toULong()).toInt()

            OpLogUtil.d(
                "ABModelTest",
                "生成 Bucket ID: layerId=$layerId, abTestGroupId=$abTestGroupId, expSchemaVer=$expSchemaVer, modulus=$modulus, md5=$md5Hex, uuid=$uuid, md5Substring=$theLast16, number=$number, bucketId=$bucketId"
            )

            return bucketId
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "生成 Bucket ID 失败: layerId=$layerId, abTestGroupId=$abTestGroupId, expSchemaVer=$expSchemaVer", e)
            // 失败时使用默认值
            return Math.floorMod(layerId.hashCode() + abTestGroupId, modulus)
        }
    }

    /**
     * 解析用于分桶的 UUID。
     * 优先使用 DeviceUtils.uuid；若为空，则通过 OPUUIDManager 获取并回写到 DeviceUtils。
     *
     * @return 非空的 uuid 字符串；若仍无法获取则返回空字符串
     */
    private fun resolveUuid(): String {
        val fromDevice = DeviceUtils.uuid.trim()
        if (fromDevice.isNotEmpty()) {
            return fromDevice
        }
        val app = ContextHolder.getApplication() ?: run {
            OpLogUtil.w("ABModelTest", "DeviceUtils.uuid 为空且 Context 不可用，分桶将不含 UUID")
            return ""
        }
        val fromUUIDManager = runCatching {
            OPUUIDManager.getInstance(app).getUUID().trim()
        }.getOrNull().orEmpty().trim()
        if (fromUUIDManager.isNotEmpty()) {
            // Writing the UUID back lets the next call return from the first branch without asking
            // the manager.
            DeviceUtils.uuid = fromUUIDManager
            OpLogUtil.d("ABModelTest", "DeviceUtils.uuid 为空，已通过 OPUUIDManager 回填: $fromUUIDManager")
            return fromUUIDManager
        }
        OpLogUtil.w("ABModelTest", "DeviceUtils.uuid 为空且 OPUUIDManager 未获取到 UUID，分桶将不含 UUID")
        return ""
    }

    /**
     * 计算 MD5 哈希值（十六进制字符串）
     */
    private fun md5Hex(input: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(input.toByteArray())
            digest.joinToString("") {
                // Masking with 0xFF maps the signed byte to 0..255, and padding keeps two digits
                // per byte, so the 16-byte digest gives 32 characters.
                val hex = Integer.toHexString(it.toInt() and 0xFF)
                if (hex.length == 1) "0$hex" else hex
            }
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "计算 MD5 失败: $input", e)
            input.hashCode().toString(16).padStart(32, '0')
        }
    }
}
