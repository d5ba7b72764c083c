/*
 * Keeps a set of tag strings in memory and a stored copy under a key in OpSPUtils. loadTags parses
 * the stored JSON string array and merges it into the set. addTag and removeTag change only the
 * in-memory set, and removeStoredTags clears the stored keys. The set and list live in the
 * companion object, so every instance shares them; getTagsAsString gives the set joined with "|".
 */
package com.game.sdk.abmodule.processor

import com.game.opsdk.core.abtest.model.Tag
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil

/**
 * Tag 存储管理类
 * 负责 Tag 数据的本地读取、保存、版本管理
 */
class TagStore {

    /**
     * The keys name the stored tag data and version; they are shared by every method below.
     */
    companion object {
        private const val TAG_DATA_KEY = "lantavia_ab_tag_data"
        private const val TAG_VERSION_KEY = "lantavia_ab_tag_version"

        @Volatile
        private var instance: TagStore? = null

        /**
         * A LinkedHashSet from mutableSetOf, so duplicates are dropped and insertion order is kept
         * for getTags and getTagsAsString.
         */
        private val tagSet = mutableSetOf<String>()
        private val tagList = mutableListOf<Tag>()

        /**
         * Returns the live collection, not a copy; callers' edits change the shared state
         * directly.
         */
        fun getTagSet(): MutableSet<String> {
            return tagSet
        }


        fun getTagList(): MutableList<Tag> {
            return tagList
        }

        fun getInstance(): TagStore {
            return instance ?: synchronized(this) {
                instance ?: TagStore().also { instance = it }
            }
        }
    }

    private val spUtils = OpSPUtils.getInstance()

    /**
     * 从本地读取 Tag 列表
     * @return 返回 List 格式
     */
    fun loadTags(): List<String> {
        // Merges without clearing, so tags already in memory stay. It returns only the stored
        // tags, and parse errors give an empty list.
        return try {
            val savedTags = spUtils.getString(TAG_DATA_KEY)

            if (!savedTags.isNullOrEmpty()) {
                val tagsArray = GsonUtil.gson
                    .fromJson(savedTags, Array<String>::class.java)
                val tags = tagsArray?.toList() ?: emptyList()

                OpLogUtil.d("ABModelTest", "从本地读取 Tag: 数量=${tags.size}")
                // 合并到内存中的 Tag 集合
                tagSet.addAll(tags)

                tags
            } else {
                OpLogUtil.d("ABModelTest", "本地没有 Tag 数据")
                emptyList()
            }
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "读取 Tag 失败", e)
            emptyList()
        }
    }

    /**
     * 获取所有 Tag 列表
     */
    fun getTags(): List<String> {
        // A copy, so later changes to the set do not affect the returned list.
        return tagSet.toList()
    }

    /**
     * 先删除所有Tag、缓存
     */
    fun clearTags() {
        // Clears the in-memory set and both stored keys; tagList is left as is.
        tagSet.clear()
        // 移除旧的Tag
        removeStoredTags()
    }
    /**
     * 移除旧的Tag
     */
    fun removeStoredTags() {
        try {
            spUtils.remove(TAG_DATA_KEY)
            spUtils.remove(TAG_VERSION_KEY)
            OpLogUtil.d("ABModelTest", "移除旧的 Tag")
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "移除旧的 Tag 失败", e)
        }
    }

    /**
     * 添加新的Tag
     */
    fun addTag(newTags: String) {
        try {
            // Adding a tag that is already present has no effect.
            tagSet.add(newTags)
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "保存 Tag 失败", e)
        }
    }

    /**
     * 移除Tag
     */
    fun removeTag(tag: String?) {
        try {
            OpLogUtil.d("ABModelTest", "移除旧的 Tag:" + tag)
            // The tag is trimmed before lookup, so " A " removes "A". Null or empty input returns
            // early.
            if (tag.isNullOrEmpty()) {
                OpLogUtil.d("ABModelTest", "Tag 为空")
                return
            }

            if (!tagSet.contains(tag.trim())) {
                OpLogUtil.d("ABModelTest", "Tag 不存在")
                return
            }
            tagSet.remove(tag.trim())
            OpLogUtil.d("ABModelTest", "移除旧的 Tag:" + tag)
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "移除旧的 Tag 失败", e)
        }
    }

    /**
     * 获取 Tag 数据（以 | 拼接的字符串）
     */
    fun getTagsAsString(): String {
        val tag = getTags()
        // For example, {"a","b"} gives "a|b", and an empty set gives "".
        return tag.joinToString("|")
    }

    /**
     * 获取 Tag 版本号
     */
    fun getTagVersion(): Int {
        // -1 when no version is stored, including after removeStoredTags.
        return spUtils.getInt(TAG_VERSION_KEY, -1)
    }

    /**
     * 检查是否有本地Tag数据
     */
    fun hasTagData(): Boolean {
        // Reads the stored string, not the in-memory set, so tags added with addTag alone do not
        // make this true.
        return !spUtils.getString(TAG_DATA_KEY).isNullOrEmpty()
    }
}
