/*
 * Gson deserializer that turns a layer JSON object into a Layer whose bucket list is already
 * expanded to strings. An encoded `bucketEnc` takes precedence and is expanded via
 * LayerBucketResolver against the tag list. Otherwise a plain `bucket` array is read, and numeric
 * entries are mapped through the same resolver. The returned Layer always has `bucketEnc` set to
 * null, so consumers see only the resolved bucket list.
 */
package com.game.sdk.abmodule.model

import com.game.opsdk.core.abtest.model.BucketEnc
import com.game.opsdk.core.abtest.model.Layer
import com.game.opsdk.core.abtest.utils.LayerBucketResolver
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * 层对象：读取 id、name、tagList；[bucketEnc] 为可选编码表，缺省时解析 bucket 数组。
 */
class LayerJsonDeserializer : JsonDeserializer<Layer> {
    private fun parseBucketArray(element: JsonElement?, tagMap: List<String>): List<String> {
        if (element == null || element.isJsonNull || !element.isJsonArray) return emptyList()
        val arr: JsonArray = element.asJsonArray
        if (arr.isEmpty()) return emptyList()
        // Only the first element decides the format: numbers are treated as indexes mapped with
        // the tag list, anything else as literal strings.
        val first = arr[0]
        return if (first.isJsonPrimitive && first.asJsonPrimitive.isNumber) {
            LayerBucketResolver.mapBucketValues(
                arr.map { it.asInt },
                tagMap
            )
        } else {
            arr.map { it.asString }
        }
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Layer? {
        // A non-object input yields an empty Layer rather than failing.
        if (!json.isJsonObject) return Layer(
            bucket = emptyList(),
            tagMap = emptyList(),
            bucketEnc = null,
            id = "",
            name = ""
        )
        val obj = json.asJsonObject

        val id = obj.get("id")?.asString.orEmpty()
        val name = obj.get("name")?.asString.orEmpty()

        val tagList = obj.getAsJsonArray("tagList")?.let { a ->
            a.map { it.asString }
        }.orEmpty()

        val encEl = obj.get("bucketEnc")
        // Delegates to the Gson context, so any adapter registered for BucketEnc applies.
        val enc: BucketEnc? = encEl?.let { context.deserialize(it, BucketEnc::class.java) }

        val bucket: List<String> = when {
            // When both `bucketEnc` and `bucket` are present, the `bucket` array is ignored.
            enc != null -> LayerBucketResolver.resolveBucket(tagMap = tagList, bucketEnc = enc)
            obj.has("bucket") -> parseBucketArray(obj.get("bucket"), tagList)
            else -> emptyList()
        }

        return Layer(
            bucket = bucket,
            tagMap = tagList,
            bucketEnc = null,
            id = id,
            name = name
        )
    }
}
