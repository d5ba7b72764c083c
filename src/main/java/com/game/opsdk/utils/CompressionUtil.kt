/*
 * Turns strings into GZIP-compressed Base64 text with no line wrapping, converts them back, and
 * detects such text by its GZIP header. compress returns either that encoded text or the input
 * unchanged when the input is empty, short or would not shrink. Callers holding its output should
 * therefore check isCompressed before calling decompress, which fails on plain text. Both
 * directions log and return null on any exception instead of throwing.
 */
package com.game.opsdk.utils

import android.util.Base64
import com.game.opsdk.utils.log.OpLogUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * 数据压缩工具类，使用GZIP + Base64编码
 */
object CompressionUtil {
    private const val TAG = "CompressionUtil"
    private const val BUFFER_SIZE = 8192
    private const val MIN_COMPRESS_SIZE = 100 // 小于100字节不压缩

    /**
     * 压缩字符串数据
     * @param data 待压缩的字符串
     * @return 压缩后的Base64编码字符串；如果不需要压缩返回原数据，压缩失败返回 null
     */
    fun compress(data: String): String? {
        try {
            if (data.isEmpty()) {
                return data
            }

            val originalSize = data.length
            // The threshold compares String.length, a count of UTF-16 characters rather than UTF-8
            // bytes, so a 99-character string is returned as is.
            if (originalSize < MIN_COMPRESS_SIZE) {
                OpLogUtil.takeIf { it.isDebug }?.d(TAG, "数据太小（${originalSize}字节），跳过压缩")
                return data
            }

            // 使用GZIP压缩
            val compressedBytes =
                ByteArrayOutputStream().use { byteArrayOutputStream ->
                    GZIPOutputStream(byteArrayOutputStream).use { gzipOutputStream ->
                        gzipOutputStream.write(data.toByteArray(Charsets.UTF_8))
                        // finish writes the GZIP trailer; toByteArray below runs only after the
                        // GZIP stream is closed, so the output is complete.
                        gzipOutputStream.finish()
                    }
                    byteArrayOutputStream.toByteArray()
                }

            // Base64编码
            val compressedData = Base64.encodeToString(compressedBytes, Base64.NO_WRAP)
            val compressedSize = compressedData.length

            // 如果压缩后反而更大，返回原数据
            if (compressedSize >= originalSize) {
                OpLogUtil.takeIf { it.isDebug }?.d(TAG, "压缩后更大，使用原始数据")
                return data
            }

            // For 1000 characters that encode to 250, this gives (1 - 0.25) * 100 = 75.00%.
            val compressionRatio = (1 - compressedSize / originalSize.toDouble()) * 100
            OpLogUtil.takeIf { it.isDebug }?.d(
                TAG,
                "压缩完成: 原始=${originalSize}字节, 压缩后=${compressedSize}字节, 压缩率=${String.format("%.2f", compressionRatio)}%",
            )

            return compressedData
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "压缩数据失败", e)
            return null
        }
    }

    /**
     * 解压缩Base64编码的GZIP数据
     * @param compressedData 压缩的Base64编码字符串
     * @return 解压后的字符串，解压失败返回 null
     */
    fun decompress(compressedData: String?): String? {
        try {
            if (compressedData.isNullOrEmpty()) {
                // Null and empty input are returned as given, so a null here mirrors a null
                // argument rather than a failure.
                return compressedData
            }

            val decodedBytes = Base64.decode(compressedData, Base64.NO_WRAP)

            // 解压缩
            val decompressedString =
                ByteArrayInputStream(decodedBytes).use { byteArrayInputStream ->
                    GZIPInputStream(byteArrayInputStream, BUFFER_SIZE).use { gzipInputStream ->
                        ByteArrayOutputStream(BUFFER_SIZE).use { byteArrayOutputStream ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            var bytesRead: Int
                            // Reads in 8192-byte chunks until read returns -1 at the end of the
                            // stream. UTF-8 decoding runs once on the whole buffer, so multi-byte
                            // characters split across chunks stay intact.
                            while (gzipInputStream.read(buffer).also { bytesRead = it } != -1) {
                                byteArrayOutputStream.write(buffer, 0, bytesRead)
                            }
                            byteArrayOutputStream.toByteArray().toString(Charsets.UTF_8)
                        }
                    }
                }

            OpLogUtil.takeIf { it.isDebug }?.d(
                TAG,
                "解压完成: 压缩=${compressedData.length}字节, 解压后=${decompressedString.length}字节",
            )

            return decompressedString
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "解压数据失败", e)
            return null
        }
    }

    /**
     * 判断字符串是否为压缩数据
     * @param data 待判断的字符串
     * @return true如果是压缩数据
     */
    fun isCompressed(data: String?): Boolean {
        if (data.isNullOrEmpty()) {
            return false
        }

        // Text that is not valid Base64 makes decode throw and yields false; text that decodes but
        // lacks the GZIP magic bytes 0x1f 0x8b also yields false.
        try {
            // 尝试Base64解码
            val decodedBytes = Base64.decode(data, Base64.NO_WRAP)

            // 检查GZIP魔数
            return decodedBytes.size >= 2 &&
                decodedBytes[0] == 0x1f.toByte() &&
                decodedBytes[1] == 0x8b.toByte()
        } catch (e: Exception) {
            // 不是Base64编码，肯定不是压缩数据
            return false
        }
    }
}
