/*
 * Turns a layer's bucket data into tag strings. An encoded bucket is decoded to integers, while a
 * plain bucket list is either read as 1-based indices into the tag map or returned as tag names
 * unchanged. Both index paths share mapBucketValues.
 */
package com.game.opsdk.core.abtest.utils

import analytics2.BucketDecoder
import com.game.opsdk.core.abtest.model.BucketEnc
import com.game.opsdk.core.abtest.model.Layer
import com.game.opsdk.utils.log.OpLogUtil

/**
 * AB 层桶解析工具
 */
object LayerBucketResolver {

    /**
     * 根据层桶索引与映射表映射为标签值（索引从 1 开始，0 或越界映射为空串）
     */
    fun mapBucketValues(
        bucketInts: List<Int>,
        tagMap: List<String>
    ): List<String> {
        // The output keeps the input's length and order. With tagMap ["a","b"], the input [0,2,3]
        // gives ["","b",""].
        return bucketInts.map { value ->
            if (value == 0) ""
            else if (value in 1..tagMap.size)
                tagMap[value - 1]
            else
                ""
        }
    }

    /**
     * 解析层桶信息，将 bucketEnc / bucket 转换为标签值列表
     */
    fun resolveBucket(layer: Layer): List<String> {
        val tagMap = layer.tagMap
        val bucketEnc: BucketEnc? = layer.bucketEnc

        // An encoded bucket takes precedence; the plain list is read only when it is null.
        if (bucketEnc != null) {
            return mapBucketValues(BucketDecoder.decodeBuckets(bucketEnc), tagMap)
        }

        val bucket = layer.bucket ?: emptyList()
        if (bucket.isEmpty()) {
            OpLogUtil.w("AbCore", "layerId=${layer.id} bucket 和 bucketEnc 均为空，返回空列表")
            return emptyList()
        }

        // A single all-digit entry switches the whole list to index mode, so ["2","x"] maps to
        // ["b",""]. Digit strings too long for an Int also become 0 and map to "".
        val isTagIndexFormat = bucket.any { item ->
            item.isNotEmpty() && item.all { it.isDigit() }
        }

        return if (isTagIndexFormat) {
            mapBucketValues(bucket.map { it.toIntOrNull() ?: 0 }, tagMap)
        } else {
            OpLogUtil.d("AbCore", "layerId=${layer.id} 使用直接 tagName 格式，size=${bucket.size}")
            bucket
        }
    }

    /**
     * 直接根据 tagMap 和 bucketEnc 解析出标签列表
     */
    fun resolveBucket(tagMap: List<String>, bucketEnc: BucketEnc): List<String> {
        return mapBucketValues(BucketDecoder.decodeBuckets(bucketEnc), tagMap)
    }
}
