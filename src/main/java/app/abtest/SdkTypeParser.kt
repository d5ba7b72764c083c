/*
 * Lowercases the input and returns the AttributionSdkType whose value equals it, or null if none
 * does.
 */
package app.abtest

/**
 * SDK类型解析
 */
object SdkTypeParser {

    /**
     * 根据字符串值查找对应的SDK类型
     */
    fun findByValue(value: String): AttributionSdkType? {
        return AttributionSdkType.values().find { it.value == value.lowercase() }
    }
}
