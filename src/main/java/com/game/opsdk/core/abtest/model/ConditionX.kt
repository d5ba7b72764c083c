/*
 * Holds a single key, operator and value rule read from JSON by Gson, where value is untyped. The
 * accessors coerce that value into a string, numbers, lists or RamRange entries. When the value
 * has the wrong shape they return null instead of throwing, so callers must treat null as "not
 * usable as this type".
 */
package com.game.opsdk.core.abtest.model

import com.google.gson.annotations.SerializedName

data class ConditionX(
    @SerializedName("key")
    val key: String,
    @SerializedName("operator")
    val operator: Int,
    @SerializedName("value")
    val value: Any
) {
    /**
     * 获取字符串值
     */
    fun getStringValue(): String? {
        // No conversion is done, so a numeric value returns null rather than its text.
        return when (value) {
            is String -> value
            else -> null
        }
    }
    
    /**
     * 获取 Int 值
     */
    fun getIntValue(): Int? {
        // Non-Int numbers truncate toward zero, so 3.7 gives 3. A string "12" parses, but "12.5"
        // gives null.
        return when (value) {
            is Int -> value
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }
    
    /**
     * 获取 Float 值
     */
    fun getFloatValue(): Float? {
        // Strings parse with toFloatOrNull, so "1.5" gives 1.5f. Narrowing a Double to Float may
        // lose precision.
        return when (value) {
            is Float -> value
            is Double -> value.toFloat()
            is Int -> value.toFloat()
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
    }
    
    /**
     * 获取 Long 值
     */
    fun getLongValue(): Long? {
        // A Double such as 9.9 truncates to 9. A string "9000000000" still parses because it fits
        // in a Long.
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }
    
    /**
     * 获取字符串列表
     */
    fun getStringListValue(): List<String>? {
        // Each non-null element is turned into its toString text, so a Double 3.0 becomes "3.0".
        // An empty list yields an empty list here, unlike the Int and Float list accessors.
        return when (value) {
            is List<*> -> value.mapNotNull { it?.toString() }
            is Array<*> -> value.mapNotNull { it?.toString() }
            else -> null
        }
    }
    
    /**
     * 获取 Int 列表（为空时返回 null）
     */
    fun getIntListValue(): List<Int>? {
        // Unconvertible elements are dropped silently, so ["1", "x", 2.9] gives [1, 2]. If nothing
        // survives the result is null, which looks the same as a non-list value.
        return when (value) {
            is List<*> -> value.mapNotNull { 
                when (it) {
                    is Int -> it
                    is Number -> it.toInt()
                    is String -> it.toIntOrNull()
                    else -> null
                }
            }.takeIf { it.isNotEmpty() }
            is Array<*> -> value.mapNotNull {
                when (it) {
                    is Int -> it
                    is Number -> it.toInt()
                    is String -> it.toIntOrNull()
                    else -> null
                }
            }.takeIf { it.isNotEmpty() }
            else -> null
        }
    }
    
    /**
     * 获取 Float 列表（为空时返回 null）
     */
    fun getFloatListValue(): List<Float>? {
        // Follows the same rule as the Int list, so ["0.5", "a"] gives [0.5f] and an all-invalid
        // list gives null.
        return when (value) {
            is List<*> -> value.mapNotNull { 
                when (it) {
                    is Float -> it
                    is Double -> it.toFloat()
                    is Int -> it.toFloat()
                    is Number -> it.toFloat()
                    is String -> it.toFloatOrNull()
                    else -> null
                }
            }.takeIf { it.isNotEmpty() }
            is Array<*> -> value.mapNotNull {
                when (it) {
                    is Float -> it
                    is Double -> it.toFloat()
                    is Int -> it.toFloat()
                    is Number -> it.toFloat()
                    is String -> it.toFloatOrNull()
                    else -> null
                }
            }.takeIf { it.isNotEmpty() }
            else -> null
        }
    }
    
    /**
     * 获取 RAM 类型列表（用于 RAM 条件）
     * RAM 条件的 value 解析为 List<RamRange>
     */
    fun getRamTypeList(): List<RamRange>? {
        // Any exception during parsing turns the whole result into null.
        return try {
            when (value) {
                is List<*> -> {
                    // Only the first element decides whether the list is read as RAM ranges; later
                    // non-map items are skipped.
                    if (value.isNotEmpty() && value.firstOrNull() is Map<*, *>) {
                        value.mapNotNull { item ->
                            when (item) {
                                is Map<*, *> -> {
                                    @Suppress("UNCHECKED_CAST")
                                    val map = item as Map<String, Any?>
                                    // A missing label becomes "". An entry with neither min nor
                                    // max is dropped, so {"min": 4} is kept with max null.
                                    RamRange(
                                        label = map["label"] as? String ?: "",
                                        min = (map["min"] as? Number)?.toInt(),
                                        max = (map["max"] as? Number)?.toInt()
                                    ).takeIf { it.min != null || it.max != null }
                                }
                                else -> null
                            }
                        }.takeIf { it.isNotEmpty() }
                    } else null
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 判断值是否为数组类型
     */
    fun isListValue(): Boolean {
        // This checks only the container type; an empty list also returns true.
        return value is List<*> || value is Array<*>
    }
    
    /**
     * 判断值是否为数字类型
     */
    fun isNumberValue(): Boolean {
        // A numeric string returns false here even though getIntValue can parse it.
        return value is Number
    }
    
    /**
     * 获取操作符名称
     */
    fun operatorName(): String {
        // Codes outside 1 to 10 map to "UNKNOWN".
        return when (operator) {
            1 -> ">="
            2 -> "<="
            3 -> ">"
            4 -> "<"
            5 -> "IN"
            6 -> "NOT IN"
            7 -> "AND"
            8 -> "OR"
            9 -> "=="
            10 -> "!="
            else -> "UNKNOWN"
        }
    }
}
