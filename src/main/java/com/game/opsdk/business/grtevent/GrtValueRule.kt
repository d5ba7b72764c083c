/*
 * Holds one GRT value rule, with Gson field names set by @SerializedName and with defaults for
 * thresholdType, triggerType, triggerCount and thresholdMultiplier when the data class constructor
 * is called directly. isValid gates a rule before use: it checks fields in a fixed order, stops at
 * the first failure and logs the reason under the GrtRevenue tag. normalizedMediaSources and
 * matchCountry then narrow where a valid rule applies. The two isThresholdType helpers let callers
 * branch on the threshold kind, and the companion object holds the shared constants.
 */
package com.game.opsdk.business.grtevent

import com.game.opsdk.utils.log.OpLogUtil
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * GRT 价值规则（价值/阈值事件配置）。
 *
 * 每条规则定义了一个圈定事件的完整配置：
 *   - 作用域：productId / platform（+ minInstallAppVersion）
 *   - 生命周期：maxLivingDays（须为正）
 *   - 触发口径：thresholdType（1=THRESH_TYPE_PRICE / 2=THRESH_TYPE_LEVEL）
 *   - 触发条件：thresholdValue（阈值，正数）
 *   - 触发频次：triggerType（TRIGGER_ONCE / TRIGGER_REPEAT_RESET / TRIGGER_REPEAT_CARRY）
 *   - 次数封顶：triggerCount（默认 -1）
 *   - 倍增进位：thresholdMultiplier（默认 -1）
 *   - 地区圈定：countryData（null=不圈定）
 *   - 媒体源圈定：mediaSource
 *   - 输出事件：grtEventName
 *   - 上报平台：reportPlatforms（必填、非空数组）
 */
data class GrtValueRule(
    @SerializedName("productId") val productId: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("mediaSource") val mediaSource: List<String>? = null,
    @SerializedName("countryData") val countryData: GrtCountryData? = null,
    @SerializedName("reportPlatforms") val reportPlatforms: List<String>? = null,
    @SerializedName("grtEventName") val grtEventName: String,
    @SerializedName("maxLivingDays") val maxLivingDays: Int,
    @SerializedName("minInstallAppVersion") val minInstallAppVersion: String? = null,
    @SerializedName("thresholdValue") val thresholdValue: Double,
    @SerializedName("thresholdType") val thresholdType: Int = THRESH_TYPE_PRICE,
    @SerializedName("triggerType") val triggerType: Int = TRIGGER_REPEAT_CARRY,
    /** 次数封顶，默认 -1 */
    @SerializedName("triggerCount") val triggerCount: Int = -1,
    /** 倍增进位，默认 -1 */
    @SerializedName("thresholdMultiplier") val thresholdMultiplier: Int = -1
) {
    /** 规则合法性校验。productId/platform/grtEventName 不能为空；thresholdType 须为正；triggerType 须在合法枚举内。 */
    fun isValid(): Boolean {
        // Only the first failing check is logged, so a rule with several bad fields reports just
        // one of them.
        if (productId.isBlank()) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: productId 为空")
            return false
        }
        if (platform.isBlank()) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: platform 为空")
            return false
        }
        if (grtEventName.isBlank()) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: grtEventName 为空")
            return false
        }
        // The rule must name the same product as the value held in GrtConfigParam, and a null or
        // empty configured value rejects every rule.
        val configProductId = GrtConfigParam.productId
        if (configProductId.isNullOrEmpty() || productId != GrtConfigParam.productId) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: productId 非法，当前=$productId , productId=${GrtConfigParam.productId}")
            return false
        }
        // The comparison ignores case, so "Android" and "ANDROID" pass, but a value with
        // surrounding spaces fails because platform is not trimmed.
        if (platform.lowercase() != "android") {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: platform 须为 android，当前=$platform")
            return false
        }
        if (maxLivingDays <= 0) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: maxLivingDays 须为正，当前=$maxLivingDays")
            return false
        }
        if (thresholdValue <= 0.0) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: thresholdValue 须为正，当前=$thresholdValue")
            return false
        }
        if (thresholdType <= 0) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: thresholdType 非法，当前=$thresholdType，允许=$THRESH_TYPE_VALUES")
            return false
        }
        // triggerType is tested against TRIGGER_VALUES, so only 1, 2 or 3 pass.
        if (triggerType !in TRIGGER_VALUES) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: triggerType 非法，当前=$triggerType，允许=$TRIGGER_VALUES")
            return false
        }
        // A null countryData means no country filter and is accepted, while a present countryData
        // must pass its own isValid.
        if (countryData != null && !countryData.isValid()) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: countryData 非法，当前=$countryData")
            return false
        }
        // Both a null list and an empty list reject the rule.
        if (reportPlatforms.isNullOrEmpty()) {
            OpLogUtil.w(LOG_TAG, "[GRT] rule invalid: reportPlatforms 全部无法识别，当前=$reportPlatforms")
            return false
        }
        return true
    }

    /** 规范化后的媒体源集合（空字符串过滤） */
    fun normalizedMediaSources(): Set<String> {
        // Each entry is trimmed, blanks are dropped and duplicates collapse. For example, [" a",
        // "a", ""] gives {"a"}, and a null list gives an empty set.
        return mediaSource.orEmpty()
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /**
     * 国家过滤。
     * @param runtimeCountry 当前设备国家，为空 → 不放行
     * 无 `countryData` / countryList 为空 → 放行（不圈定）；
     * countryType=1 白名单；countryType=2 黑名单。
     */
    fun matchCountry(runtimeCountry: String): Boolean {
        // A blank device country is rejected before the rule is consulted, so even a rule without
        // countryData returns false for it.
        val normalizedCountry = runtimeCountry.trim().uppercase(Locale.US)
        if (normalizedCountry.isEmpty()) return false
        val cfg = countryData ?: return true
        val codes = cfg.countryList
        if (codes.isNullOrEmpty()) return true
        // Codes are trimmed and uppercased with Locale.US, just like the device country, so " us"
        // in the list matches "Us" at runtime.
        val normalizedCodes = codes.orEmpty()
            .asSequence()
            .map { it.trim().uppercase(Locale.US) }
            .filter { it.isNotEmpty() }
            .toSet()
        // A list that holds only blank entries behaves like no list and lets every country
        // through.
        if (normalizedCodes.isEmpty()) return true
        // For example, with the list ["US","CA"] and the country "US", the result is true under
        // type 1 and false under type 2. Any other countryType lets every country pass.
        return when (cfg.countryType) {
            1 -> normalizedCodes.contains(normalizedCountry)
            2 -> !normalizedCodes.contains(normalizedCountry)
            else -> true
        }
    }

    fun isThresholdTypePrice(): Boolean = thresholdType == THRESH_TYPE_PRICE

    fun isThresholdTypeLevel(): Boolean = thresholdType == THRESH_TYPE_LEVEL

    companion object {
        private const val LOG_TAG = "GrtRevenue"

        const val THRESH_TYPE_PRICE = 1

        const val THRESH_TYPE_LEVEL = 2

        /**
         * These are the trigger frequencies, and TRIGGER_REPEAT_CARRY is the constructor default
         * for triggerType.
         */
        const val TRIGGER_ONCE = 1

        const val TRIGGER_REPEAT_RESET = 2

        const val TRIGGER_REPEAT_CARRY = 3

        /**
         * isValid checks triggerType against this set.
         */
        private val TRIGGER_VALUES = setOf(TRIGGER_ONCE, TRIGGER_REPEAT_RESET, TRIGGER_REPEAT_CARRY)

        private val THRESH_TYPE_VALUES = setOf(THRESH_TYPE_PRICE, THRESH_TYPE_LEVEL)
    }
}
