/*
 * Holds one layer as read by Gson, with plain and encoded bucket fields, and leaves picking the
 * effective bucket list to LayerBucketResolver.
 */
package com.game.opsdk.core.abtest.model

import com.game.opsdk.core.abtest.utils.LayerBucketResolver
import com.google.gson.annotations.SerializedName

data class Layer(
    @SerializedName("bucket")
    val bucket: List<String> = emptyList(),
    @SerializedName("tagList")
    val tagMap: List<String> = emptyList(),
    @SerializedName("bucketEnc")
    val bucketEnc: BucketEnc? = null,
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String = ""
) {
    /**
     * Not cached: each call passes this whole layer to the resolver again.
     */
    fun resolvedBucket(): List<String> = LayerBucketResolver.resolveBucket(this)
}
