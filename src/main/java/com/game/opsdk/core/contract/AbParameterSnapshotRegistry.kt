/*
 * Combines a thread-safe map of published strings with one optional Reader that is registered at
 * runtime. String reads check the map first, while boolean and int reads go only to the reader.
 * With no reader registered, each read falls back to its default.
 */
package com.game.opsdk.core.contract

import com.game.opsdk.utils.OpSPUtils
import java.util.concurrent.ConcurrentHashMap

object AbParameterSnapshotRegistry {

    interface Reader {
        fun getString(key: String, defaultValue: String = ""): String?
        fun getBoolean(key: String, defaultValue: Boolean = false): Boolean
        fun getInt(key: String, defaultValue: Int = 0): Int
    }

    private val publishedStrings = ConcurrentHashMap<String, String>()

    @Volatile
    private var reader: Reader? = null

    fun register(reader: Reader) {
        this.reader = reader
    }

    /**
     * Also clears the published values, so after a later register, reads see only the reader's
     * values until something is published again.
     */
    fun unregister() {
        reader = null
        publishedStrings.clear()
    }

    fun getString(key: String, defaultValue: String = ""): String {
        // An empty published value is skipped, so publishing "" never hides the reader's value: a
        // published "3" returns "3", while a published "" falls through to the reader or the
        // default.
        publishedStrings[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        return reader?.getString(key, defaultValue) ?: defaultValue
    }

    fun getPublishedString(key: String): String = publishedStrings[key].orEmpty()

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return reader?.getBoolean(key, defaultValue) ?: defaultValue
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return reader?.getInt(key, defaultValue) ?: defaultValue
    }

    fun publishString(key: String, value: String) {
        publishedStrings[key] = value
    }

    fun restoreCachedGlobalStateFromStorage() {
        val cachedGroupId = OpSPUtils.getInstance().getInt("lantavia_ab_group_id", -1)
        // -1 marks a missing stored value; any other stored int, such as 7, is published as the
        // string "7" under ABTEST_GROUP_ID.
        if (cachedGroupId != -1) {
            publishString(AbParameterKeys.ABTEST_GROUP_ID, cachedGroupId.toString())
        }
    }
}
