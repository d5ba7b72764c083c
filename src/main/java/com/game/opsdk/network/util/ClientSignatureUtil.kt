/*
 * Produces request-signing headers. The JSON body is normalized by sorting its top-level keys,
 * then joined with a millisecond timestamp and a key and hashed with SHA-256 into lowercase hex.
 * generateClientSignature runs normalizeJson and then generateSign, and returns the timestamp and
 * sign as a map.
 */
package com.game.opsdk.network.util

import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

/**
 * 客户端签名工具类
 */
object ClientSignatureUtil {

    /**
     * 生成请求签名所需的Headers
     * @param requestBody 请求的JSON字符串
     * @return Map包含timestamp和sign
     */
    fun generateClientSignature(requestBody: String): Map<String, String> {
        val normalizedBody = normalizeJson(requestBody)
        OpLogUtil.d("ClientSignatureUtil", "Generating signature for normalized body: $normalizedBody")
        // The same timestamp string is hashed and returned, so the two headers stay consistent
        // with each other.
        val timestamp = System.currentTimeMillis().toString()
        val sign = generateSign(normalizedBody, timestamp)

        return mapOf(
            "timestamp" to timestamp,
            "sign" to sign
        )
    }

    /**
     * 生成签名
     */
    fun generateSign(requestBody: String, timestamp: String, secretKey: String = "YOUR_BI_CLIENT_SECRET_KEY"): String {
        try {
            // The parts are joined as body, then timestamp, then key, with no separators.
            val content = requestBody + timestamp + secretKey
            OpLogUtil.d("ClientSignatureUtil", "generateSign content: $requestBody$timestamp")
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(content.toByteArray(Charsets.UTF_8))

            // 将32字节摘要转换为Hex字符串
            val hexString = StringBuilder()
            for (byte in hash) {
                // Masking with 0xff maps negative bytes to 0–255, and single-digit values get a
                // leading zero. For example, byte 0x0A becomes "0a", so the 32-byte digest always
                // gives 64 characters.
                val hex = Integer.toHexString(0xff and byte.toInt())
                if (hex.length == 1) {
                    hexString.append('0')
                }
                hexString.append(hex)
            }
            return hexString.toString()

        } catch (e: Exception) {
            OpLogUtil.e("ClientSignatureUtil", "Failed to generate sign", e)
            // Any failure yields an empty sign instead of an exception.
            return ""
        }
    }

    /**
     * 标准化JSON字符串：按 Key 字母序排序
     */
    fun normalizeJson(jsonStr: String): String {
        return try {
            val element = JsonParser.parseString(jsonStr)
            if (element.isJsonObject) {
                val jsonObject = element.asJsonObject
                val sortedObject = JsonObject()
                // Only top-level keys are sorted, and nested objects keep their order. The sort
                // uses String natural order, so "B" comes before "a".
                jsonObject.keySet().sorted().forEach { key ->
                    sortedObject.add(key, jsonObject.get(key))
                }
                GsonUtil.gson.toJson(sortedObject)
            } else {
                // Arrays and primitives are re-serialized without reordering.
                GsonUtil.gson.toJson(element)
            }
        } catch (e: Exception) {
            OpLogUtil.w("ClientSignatureUtil", "Failed to normalize JSON, using original: ${e.message}")
            // Input that cannot be parsed is signed as the original text.
            jsonStr
        }
    }
}
