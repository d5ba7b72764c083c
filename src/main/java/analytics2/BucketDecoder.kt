/*
 * Unpacks n fixed-width integers from Base64 data, reading bits least-significant first within
 * each byte and each value. Slot i takes stream bits i*bits through i*bits+bits-1, and bits past
 * the data read as zero. An out-of-range value empties the whole result.
 */
package analytics2

import android.util.Base64
import com.game.opsdk.core.abtest.model.BucketEnc
import com.game.opsdk.utils.log.OpLogUtil

object BucketDecoder {

    @JvmStatic
    fun decodeBuckets(enc: BucketEnc): List<Int> {
        val count = enc.n
        val bitWidth = enc.bits
        require(bitWidth > 0) { "bucketEnc.bits must be positive, got $bitWidth" }
        require(count >= 0) { "bucketEnc.n must be non-negative, got $count" }

        ///Base64 解码，压缩数据
        val packed = Base64.decode(enc.data, Base64.NO_WRAP)
        val maxValue = 1 shl bitWidth
        val buckets = ArrayList<Int>(count)

        for (slot in 0 until count) {
            var value = 0
            for (bitIndex in 0 until bitWidth) {
                val globalBit = slot * bitWidth + bitIndex
                val byteIndex = globalBit ushr 3
                if (byteIndex >= packed.size) continue
                // For example, bits=3, slot 2, bitIndex 1 gives globalBit 7: byte 0, mask 0x80.
                if (packed[byteIndex].toInt() and (1 shl (globalBit and 7)) != 0) {
                    value = value or (1 shl bitIndex)
                }

            }
            /// 越界返回空
            if (value !in 0 until maxValue) {
                OpLogUtil.e(
                    "AbCore",
                    "bucketEnc 解码越界: slot=$slot value=$value maxValue=$maxValue，返回空列表"
                )
                return emptyList()
            }
            buckets.add(value)
        }

        return buckets
    }
}
