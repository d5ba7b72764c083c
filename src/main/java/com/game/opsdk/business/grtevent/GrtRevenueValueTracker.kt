/*
 * Turns ad revenue callbacks and business threshold callbacks into GRT events, driven by rules
 * grouped by threshold type. attachApplication and setRules must both run before any callback has
 * an effect: setRules is the only place the device country is read, and processing stops while the
 * country, the product id or the Application is missing. Each callback filters its rules under one
 * lock. Price rules then update an accumulator in OpSPUtils, keyed by a hash of the rule config
 * plus an install suffix, and other types fire only on an exact level match. Every fired event
 * goes to the registered reporter once per distinct report platform, with parameters built by
 * GrtPlatformParamsMapper.
 */
package com.game.opsdk.business.grtevent

import android.app.Application
import com.game.opsdk.core.api.EventReporterRegistry
import com.game.opsdk.core.contract.AttributionBridge
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Locale

/**
 * GRT 价值事件：数据分发。
 *
 * 收到阈值回调后，按阈值类型筛选规则，经基础条件、安装存活窗口、最低安装版本过滤后处理。
 *
 * - **价格类（thresholdType=1）**：按 triggerType 进入累计结算模式，SP 键带规则 key 与安装后缀。
 * - **其它类型**：`value` 即当前级别；仅当与配置 `threshold_value` **严格相等**时上报，参数为 levelParams。
 *
 * ===============================
 * triggerType 处理（仅价格类）
 * ===============================
 *
 * triggerType=1：once
 * - processOnce：累计达到阈值后仅置位 1 次
 *   - triggerCount>=1：连续上报 triggerCount 次，每次事件值在阈值后追加 "000" + index
 *   - 否则 thresholdMultiplier>=1：按 threshold*multiplier 上报单次
 *   - 否则：按 threshold 上报单次
 *
 * triggerType=2：repeat_reset
 * - processRepeatReset：累计跨过阈值时每满一档上报一次，并把累计重置为 0；未达阈值时保留累计
 *
 * triggerType=3（及未知类型）：repeat_carry
 * - processRepeatCarry：累计每满一档上报一次，剩余金额结转
 */
object GrtRevenueValueTracker {

    private const val TAG = "GrtRevenue"

    /** 累计模式 SP 前缀：grt_repeat_acc_{ruleKey}_{installSuffix} */
    private const val SP_PREFIX_REPEAT = "grt_repeat_acc_"

    /** once 累计：grt_once_sum_{ruleKey}_{installSuffix} ；已触发：grt_once_done_{ruleKey}_{installSuffix} */
    private const val SP_PREFIX_ONCE_SUM = "grt_once_sum_"
    /**
     * The once branch keeps two keys per rule: a running USD sum, and a boolean that blocks every
     * later evaluation once it is set.
     */
    private const val SP_PREFIX_ONCE = "grt_once_done_"

    /**
     * Serialises the read-add-write of the OpSPUtils accumulators, so concurrent revenue callbacks
     * cannot both read the same stored sum and lose one delta.
     */
    private val lock = Any()
    private var application: Application? = null
    /**
     * The map is replaced as a whole by setRules and never mutated, so readers on other threads
     * see either the old rule set or the new one.
     */
    @Volatile
    private var rulesByThresholdType: Map<Int, List<GrtValueRule>> = emptyMap()
    /**
     * Written only by syncFromOpAdData, so it stays empty, and every callback is skipped, until
     * setRules has run at least once.
     */
    @Volatile
    private var runtimeCountry: String = ""
    /**
     * Refreshed from AttributionBridge on every callback, because the attribution channel can
     * become known after the rules are loaded.
     */
    @Volatile
    private var runtimeUaPlatform: String = ""

    /**
     * The application context is kept when it is itself an Application; otherwise the given
     * instance is stored.
     */
    fun attachApplication(app: Application) {
        application = app.applicationContext as? Application ?: app
    }

    /**
     * Invalid rules are dropped before grouping, and the country and channel are re-read on every
     * load.
     */
    fun setRules(newRules: List<GrtValueRule>) {
        val valid = newRules.filter { it.isValid() }
        rulesByThresholdType = valid.groupBy { it.thresholdType }
        syncFromOpAdData()
        OpLogUtil.d(
            TAG,
            "[GRT] rules loaded by thresholdType: ${rulesByThresholdType.entries.joinToString { "type${it.key}=${it.value.size}" }}"
        )
    }

    /** 按阈值类型读取规则。 */
    fun getRulesByThresholdType(thresholdType: Int): List<GrtValueRule> {
        return rulesByThresholdType[thresholdType].orEmpty()
    }

    /**
     * A blank string clears all rules rather than keeping the previous set.
     */
    fun setRulesFromJson(jsonArray: String) {
        if (jsonArray.isBlank()) {
            setRules(emptyList())
            return
        }
        setRules(GrtValueRulesJsonParser.parseValidRules(jsonArray))
    }

    private fun refreshRuntimeContextForGrt() {
        val raw = AttributionBridge.channel.trim()
        // For example, " AF_Organic " is trimmed and matched case-insensitively, which yields
        // "organic"; any other channel is kept as trimmed, including an empty string.
        runtimeUaPlatform =if (raw.equals("af_organic", ignoreCase = true)) "organic" else raw
    }

    /**
     * 运行时上下文同步：写入设备国家，并刷新 `ua_platform`（af_organic 记为 organic），
     * 供后续规则筛选使用。
     */
    private fun syncFromOpAdData() {
        runtimeCountry = DeviceUtils.getDeviceCountry()
        refreshRuntimeContextForGrt()
        OpLogUtil.d(TAG, "[GRT] context sync country=$runtimeCountry ua_platform=$runtimeUaPlatform")
    }

    /** 广告收入回调，单位为美元；value<=0 不处理 */
    fun onAdRevenueUsd(amountUsd: Double, currency: String) {
        OpLogUtil.w(TAG, "[GRT]  ================收到价格回调：amountUsd=$amountUsd currency=$currency===========")
        // Zero and negative revenue never reaches the accumulators, so they can only grow from
        // this path.
        if (amountUsd <= 0) {
            OpLogUtil.d(TAG, "[GRT] 跳过收入回调：amountUsd<=0，当前=$amountUsd")
            return
        }
        processThresholdRules(GrtValueRule.THRESH_TYPE_PRICE, amountUsd, currency)
    }

    /** 业务阈值回调；thresholdType=1（价格类）在此跳过。 */
    fun onGrtThreshold(thresholdValue: Double, thresholdType: Int) {
        OpLogUtil.w(TAG, "[GRT]  ================ 收到 threshold 回调：value=$thresholdValue thresholdType=$thresholdType=============")
        // Price thresholds are driven only by onAdRevenueUsd; this guard keeps a business callback
        // from feeding the USD accumulators.
        if (thresholdType == GrtValueRule.THRESH_TYPE_PRICE) {
            OpLogUtil.d(TAG, "[GRT] 业务的grt跳过： thresholdType=$thresholdType")
            return
        }
        processThresholdRules(thresholdType, thresholdValue, "")
    }

    /**
     * 按 thresholdType 取规则，经基础条件、安装存活窗口、最低安装版本过滤后分发。
     *
     * @param thresholdValue 价格类为美元增量，其它类型为当前指标值
     * @param currency 价格币种
     */
    private fun processThresholdRules(thresholdType: Int, thresholdValue: Double, currency: String) {

        // This guard also means a non-price level of 0 can never match a rule, even if the rule's
        // threshold_value is 0.
        if (thresholdValue <= 0) {
            OpLogUtil.d(TAG, "[GRT] 跳过：thresholdValue<=0 type=$thresholdType")
            return
        }
        // ifEmpty runs its block only when the list is empty, and the return inside it exits
        // processThresholdRules.
        val rules = getRulesByThresholdType(thresholdType).ifEmpty {
            OpLogUtil.d(TAG, "[GRT] 跳过：thresholdType=$thresholdType 无对应规则")
            return
        }

        val application = application ?: run {
            OpLogUtil.d(TAG, "[GRT] skip: Application not attached, type=$thresholdType")
            return
        }

        // 运行时上下文：product_id、country、ua_platform 任一为空则跳过
        val runtimeProductId = (GrtConfigParam.productId ?: "").trim()
        if (runtimeProductId.isEmpty()) {
            OpLogUtil.d(TAG, "[GRT] skip: product_id empty, type=$thresholdType")
            return
        }
        // Only the channel is refreshed here; the country keeps the value read in the last
        // setRules call.
        refreshRuntimeContextForGrt()
        val country = runtimeCountry
        if (country.isEmpty()) {
            OpLogUtil.d(TAG, "[GRT] skip: country empty, type=$thresholdType")
            return
        }
        val ua = runtimeUaPlatform
        if (ua.isEmpty()) {
            OpLogUtil.d(TAG, "[GRT] skip: ua_platform empty, type=$thresholdType")
            return
        }

        // The version, install days and install suffix are read once per callback, so every rule
        // in this pass sees the same values.
        synchronized(lock) {
            val versionName = DeviceUtils.getVersionName(application)
            val installDays = DeviceUtils.getInstallDays(application)
            // Puts a per-install suffix into every OpSPUtils key, so a new activation time starts
            // all accumulators and once flags from scratch.
            val installSuffix = installKeySuffix(application)
            OpLogUtil.d(
                TAG,
                "[GRT] 开始处理 thresholdType=$thresholdType value=$thresholdValue 规则数=${rules.size} " +
                        "安装天数=$installDays 版本=$versionName 渠道=$ua 国家=$country"
            )
            for (rule in rules) {
                OpLogUtil.d(
                    TAG,
                    "[GRT] 评估规则：type=$thresholdType event=${rule.grtEventName} triggerType=${rule.triggerType} threshold=${rule.thresholdValue}"
                )
                if (!ruleMatches(
                        rule = rule,
                        productId = runtimeProductId,
                        country = country,
                        ua = ua
                    )
                ) {
                    continue
                }

                // The filters run in a fixed order: base conditions, then living window, then
                // minimum version. Only the first failing check is logged for a rule.
                if (!isWithinLivingWindow(installDays, rule.maxLivingDays)) {
                    OpLogUtil.d(
                        TAG,
                        "[GRT] 跳过规则：超出安装存活窗口，event=${rule.grtEventName} installDays=$installDays maxLivingDays=${rule.maxLivingDays}"
                    )
                    continue
                }

                // 按 minInstallAppVersion 过滤。
                if (!meetsMinInstallVersion(rule.minInstallAppVersion, versionName)) {
                    OpLogUtil.d(
                        TAG,
                        "[GRT] 跳过规则：安装版本不满足，event=${rule.grtEventName} currentVersion=$versionName minInstallAppVersion=${rule.minInstallAppVersion}"
                    )
                    continue
                }
                // Several rules of the same type can fire in one callback, and each keeps its own
                // accumulator because the stableKey values differ.
                dispatchRuleByThresholdType(rule, thresholdType, thresholdValue, currency, installSuffix)
            }
        }
    }

    /** 按 thresholdType 分两条链路：1=价格累计；其它类型走等级触发。 */
    private fun dispatchRuleByThresholdType(
        rule: GrtValueRule,
        thresholdType: Int,
        thresholdValue: Double,
        currency: String,
        installSuffix: String
    ) {
        if (thresholdType == GrtValueRule.THRESH_TYPE_PRICE) {
            dispatchPriceTrigger(rule, thresholdValue, currency, installSuffix)
            return
        }
        // 非价格类：当前值精确等于 threshold_value 时触发。
        tryFireLevelRule(rule, thresholdValue)
    }

    /** 非价格事件：当前级别與规则 `threshold_value` 完全一致时才上报 1 次。 */
    private fun tryFireLevelRule(rule: GrtValueRule, currentLevel: Double) {
        val threshold = rule.thresholdValue
        // This is exact Double equality with no stored flag. Threshold 5.0 fires on level 5.0 but
        // not on 5.0000001, and it fires again each time level 5.0 is reported.
        if (currentLevel == threshold) {
            OpLogUtil.d(TAG, "[GRT] 等级达阈值，上报：event=${rule.grtEventName} level=$currentLevel threshold=$threshold")
            fireGrtLevelEvent(rule, threshold)
        } else {
            OpLogUtil.d(TAG, "[GRT] 等级阈值不相等：event=${rule.grtEventName} level=$currentLevel threshold=$threshold")
        }
    }

    /** 价格：按 trigger_type 进入对应结算模式。 */
    private fun dispatchPriceTrigger(rule: GrtValueRule, delta: Double, currency: String, installSuffix: String) {
        // The constants are not shown here. Any triggerType that matches none of them falls to the
        // else branch.
        when (rule.triggerType) {
            GrtValueRule.TRIGGER_ONCE -> processOnce(rule, delta, currency, installSuffix)
            GrtValueRule.TRIGGER_REPEAT_RESET -> processRepeatReset(rule, delta, currency, installSuffix)
            GrtValueRule.TRIGGER_REPEAT_CARRY -> processRepeatCarry(rule, delta, currency, installSuffix)
            else -> {
                OpLogUtil.w(TAG, "[GRT] 未知 triggerType=${rule.triggerType}，按 repeat_carry 处理")
                processRepeatCarry(rule, delta, currency, installSuffix)
            }
        }
    }
    /** 规则基础条件：product_id + platform(android) + country(countryData) + mediaSource。 */
    private fun ruleMatches(
        rule: GrtValueRule,
        productId: String,
        country: String,
        ua: String
    ): Boolean {
        // productId is compared case-insensitively, and the platform is lowercased with Locale.US,
        // so "Android" also matches.
        if (!rule.productId.equals(productId, ignoreCase = true)) {
            OpLogUtil.d(TAG, "[GRT] 规则基础条件：productId 不一致，event=${rule.grtEventName} rule=${rule.productId} runtime=$productId")
            return false
        }
        if (rule.platform.lowercase(Locale.US) != "android") {
            OpLogUtil.d(TAG, "[GRT] 规则基础条件：platform 非 android，event=${rule.grtEventName} platform=${rule.platform}")
            return false
        }
        // How countryData is matched is decided by GrtValueRule.matchCountry, not here.
        if (!rule.matchCountry(country)) {
            OpLogUtil.d(TAG, "[GRT] 规则基础条件：国家不匹配，event=${rule.grtEventName} runtimeCountry=$country countryData=${rule.countryData}")
            return false
        }
        // An empty mediaSource list places no channel restriction. A non-empty list needs a
        // case-insensitive exact match, for example "organic" against the rewritten af_organic
        // channel.
        val mediaSourceList = rule.normalizedMediaSources()
        if (mediaSourceList.isNotEmpty()) {
            val runtimeUa = ua.trim()
            if (runtimeUa.isEmpty()) {
                OpLogUtil.d(TAG, "[GRT] 规则基础条件：配置了 mediaSource 但本地渠道为空，event=${rule.grtEventName} mediaSource=$mediaSourceList")
                return false
            }
            val matchedMediaSource = mediaSourceList.any { label ->
                label.equals(runtimeUa, ignoreCase = true)
            }
            if (!matchedMediaSource) {
                OpLogUtil.d(TAG, "[GRT] 规则基础条件：渠道不在 mediaSource 列表内，event=${rule.grtEventName} runtimeUa=$runtimeUa mediaSource=$mediaSourceList")
                return false
            }
        }
        return true
    }
    /** 安装标识后缀：activate_time 的 16 进制时间戳；未初始化则为 0。 */
    private fun installKeySuffix(app: Application): String {
        // A non-zero activation time is encoded in base 16, for example 255 becomes "ff"; zero
        // gives "0", so every install without an activation time shares the same keys.
        val activateMs = DeviceUtils.getActivateTime(app)
        return if (activateMs == 0L) {
            "0"
        } else {
            activateMs.toString(16)
        }
    }

    private fun meetsMinInstallVersion(minInstallAppVersion: String?, currentVersionName: String): Boolean {
        // A null or blank minimum version always passes. Otherwise compareVersionStrings decides,
        // and a result of zero or more passes.
        val minVersion = minInstallAppVersion?.trim().orEmpty()
        if (minVersion.isEmpty()) return true
        return compareVersionStrings(currentVersionName, minVersion) >= 0
    }
    /** triggerType=3（及未知类型）：每满一档上报一次，余量结转累计。 */
    private fun processRepeatCarry(rule: GrtValueRule, delta: Double, currency: String, installSuffix: String) {
        val sp = OpSPUtils.getInstance()
        // repeat_carry and repeat_reset share this prefix, but stableKey includes triggerType, so
        // their keys do not collide.
        val key = "$SP_PREFIX_REPEAT${stableKey(rule)}_$installSuffix"
        // The sum is stored as a string. A missing or unparsable value counts as 0.0.
        val stored = sp.getString(key, "0").orEmpty().toDoubleOrNull() ?: 0.0
        var acc = stored + delta
        val threshold = rule.thresholdValue
        OpLogUtil.d(
            TAG,
            "[GRT] repeat_carry 开始：event=${rule.grtEventName} before=$stored delta=$delta after=$acc threshold=$threshold"
        )
        // Without this guard, a zero threshold would make the while loop below run forever,
        // because acc would never drop below it.
        if (threshold <= 0) {
            sp.putString(key, acc.toString())
            return
        }
        var firedCount = 0
        // Worked example: stored 0.03, delta 0.25 and threshold 0.1 give acc 0.28. That fires
        // twice and stores about 0.08, with small binary floating-point drift.
        while (acc >= threshold) {
            fireGrtPriceEvent(rule, threshold, currency)
            acc -= threshold
            firedCount++
        }
        sp.putString(key, acc.toString())
        OpLogUtil.d(TAG, "[GRT] repeat_carry 结束：event=${rule.grtEventName} 触发次数=$firedCount 余量=$acc")
    }

    /** triggerType=2：达阈值上报后清零。 */
    private fun processRepeatReset(rule: GrtValueRule, delta: Double, currency: String, installSuffix: String) {
        val sp = OpSPUtils.getInstance()
        val key = "$SP_PREFIX_REPEAT${stableKey(rule)}_$installSuffix"
        val stored = sp.getString(key, "0").orEmpty().toDoubleOrNull() ?: 0.0
        var acc = stored + delta
        val threshold = rule.thresholdValue
        OpLogUtil.d(
            TAG,
            "[GRT] repeat_reset 开始：event=${rule.grtEventName} before=$stored delta=$delta after=$acc threshold=$threshold"
        )
        if (threshold <= 0) {
            sp.putString(key, acc.toString())
            return
        }
        var firedCount = 0
        // repeat_reset：达标后清零当前累计（保留“触达即上报”的行为；不继承未消耗余量）。
        while (acc >= threshold) {
            fireGrtPriceEvent(rule, threshold, currency)
            acc -= threshold
            firedCount++
        }
        // When nothing fired, the partial sum is kept, so small deltas still add up across
        // callbacks until they reach the threshold.
        if (firedCount > 0) {
            sp.putString(key, 0.0.toString())
            OpLogUtil.d(TAG, "[GRT] repeat_reset 结束：event=${rule.grtEventName} 触发次数=$firedCount 累计已清零")
        } else {
            sp.putString(key, acc.toString())
            OpLogUtil.d(
                TAG,
                "[GRT] repeat_reset 未达阈值：event=${rule.grtEventName} 保存累计 acc=$acc threshold=$threshold"
            )
        }
    }

    /**
     * triggerType=1（once）：累计达到阈值后上报并置位，之后直接跳过。
     * 上报方式依次取 triggerCount 连发、thresholdMultiplier 倍数、单次上报阈值。
     */
    private fun processOnce(rule: GrtValueRule, delta: Double, currency: String, installSuffix: String) {
        val sp = OpSPUtils.getInstance()
        val key = "$SP_PREFIX_ONCE_SUM${stableKey(rule)}_$installSuffix"
        val doneKey = "$SP_PREFIX_ONCE${stableKey(rule)}_$installSuffix"
        // Once the flag is set the rule is ignored for this install, and its sum stops growing.
        if (sp.getBoolean(doneKey, false)) {
            OpLogUtil.d(TAG, "[GRT] once 已触发过，跳过：event=${rule.grtEventName}")
            return
        }

        val usdDelta = delta
        val prev = sp.getString(key, "0").orEmpty().toDoubleOrNull() ?: 0.0
        val newSum = prev + usdDelta
        // The new sum is written before the threshold check, so sub-threshold revenue carries over
        // to later callbacks.
        sp.putString(key, newSum.toString())

        val threshold = rule.thresholdValue
        OpLogUtil.d(
            TAG,
            "[GRT] once 累计：event=${rule.grtEventName} before=$prev delta=$delta after=$newSum threshold=$threshold triggerCount=${rule.triggerCount}"
        )
        if (newSum >= threshold) {
            val triggerCount = rule.triggerCount
            val multiplier = rule.thresholdMultiplier
            // triggerCount takes precedence over thresholdMultiplier; when both are at least 1,
            // the multiplier is never used.
            if (triggerCount >= 1) {
                OpLogUtil.d(
                    TAG,
                    "[GRT] once 达到阈值，开始连发：event=${rule.grtEventName} triggerCount=$triggerCount threshold=$threshold"
                )
                // Every report in the burst carries a distinct value. The done flag is written
                // only after the loop, so an exception from the mapper would leave the rule able
                // to fire again.
                for (i in 1..triggerCount) {
                    val reportedValue = onceMultiReportValue(threshold, i)
                    OpLogUtil.d(
                        TAG,
                        "[GRT] once 连发上报：event=${rule.grtEventName} index=$i/$triggerCount baseValue=$threshold reportedValue=$reportedValue"
                    )
                    fireGrtPriceEvent(rule, reportedValue, currency)
                }
                sp.putBoolean(doneKey, true)
                OpLogUtil.d(TAG, "[GRT] once 达到阈值连发完成并置位：event=${rule.grtEventName} times=$triggerCount")
                return
            }

            if (multiplier >= 1) {
                // 引入 BigDecimal 预防精度
                val baseBig = BigDecimal(threshold.toString())
                val mulBig = baseBig.multiply(BigDecimal(multiplier))
                val reportedValue = mulBig.toDouble()
                OpLogUtil.d(
                    TAG,
                    "[GRT] once 达到阈值，倍数上报：event=${rule.grtEventName} threshold=$threshold multiplier=$multiplier reportedValue=$reportedValue"
                )
                fireGrtPriceEvent(rule, reportedValue, currency)
                sp.putBoolean(doneKey, true)
                OpLogUtil.d(TAG, "[GRT] once 倍数上报完成并置位：event=${rule.grtEventName}")
                return
            }

            OpLogUtil.d(
                TAG,
                "[GRT] once 达到阈值单次上报：event=${rule.grtEventName} triggerCount=$triggerCount reportedValue=$threshold"
            )
            // This is the fallback when neither triggerCount nor thresholdMultiplier is at least
            // 1. The reported value is the threshold itself, not the accumulated sum.
            fireGrtPriceEvent(rule, threshold, currency)
            sp.putBoolean(doneKey, true)
            OpLogUtil.d(TAG, "[GRT] once 达到阈值并置位完成：event=${rule.grtEventName}")
        }
    }

    /**
     * once 连发上报值：用于 triggerType=1 && triggerCount>=1 的连发策略。
     * 在阈值的小数末尾追加 "000" + index 作为“事件值”。
     * 例如：threshold=0.10，triggerCount=3 => 0.10001/0.10002/0.10003。
     */
    private fun onceMultiReportValue(baseValue: Double, reportIndex: Int): Double {
        // 用字符串处理小数部分，避免二进制浮点误差。
        val baseStr = String.format(Locale.US, "%.12f", baseValue)
        // Trailing zeros are removed first, then a bare trailing point. "5.000000000000" becomes
        // "5." and then "5", while "0.100000000000" becomes "0.1".
        val trimmed = baseStr.trimEnd('0').trimEnd('.')
        // 整数阈值补上小数点，追加位落在小数部分
        val candidateStr = if (trimmed.contains('.')) "$trimmed" + "000" + reportIndex else "$trimmed." + "000" + reportIndex
        // Integer 5.0 with index 2 yields "5.0002"; index 12 on 0.1 yields "0.100012". If the
        // result does not parse, the unmodified threshold is reported.
        return candidateStr.toDoubleOrNull() ?: baseValue
    }

    private fun fireGrtPriceEvent(rule: GrtValueRule, reportedValue: Double, baseCurrency: String) {
        // The price and level paths differ only in which GrtPlatformParamsMapper builder turns a
        // platform name into parameters.
        fireGrtEventPerPlatform(rule) { p ->
            GrtPlatformParamsMapper.buildPriceParams(p, reportedValue, baseCurrency)
        }
    }

    private fun fireGrtLevelEvent(rule: GrtValueRule, reportedLevel: Double) {
        fireGrtEventPerPlatform(rule) { p ->
            GrtPlatformParamsMapper.buildLevelParams(p, reportedLevel)
        }
    }

    /**
     * A null result from paramsFactory means the platform name was not recognised, and only that
     * platform is skipped.
     */
    private fun fireGrtEventPerPlatform(
        rule: GrtValueRule,
        paramsFactory: (platform: String) -> Map<String, Any>?
    ) {
        val eventName = rule.grtEventName
        // Returning here does not undo the accumulator or done-flag writes already made by the
        // caller.
        val reporter = EventReporterRegistry.get() ?: run {
            OpLogUtil.d(TAG, "[GRT] EventReporter null, skip $eventName")
            return
        }
        val platforms = rule.reportPlatforms
        if (platforms.isNullOrEmpty()) {
            OpLogUtil.w(TAG, "[GRT] no valid report platforms, skip event=$eventName")
            return
        }
        // "meta" and "facebook" name the same platform, which is reported once.
        for (platform in platforms.distinctBy { it.trim().lowercase(Locale.US).replace("_", "").replace("meta", "facebook") }) {
            val params = paramsFactory(platform)
            if (params == null) {
                OpLogUtil.w(TAG, "[GRT] 未知平台名，跳过 event=$eventName platform=$platform")
                continue
            }
            // Each platform is wrapped separately, so a reporter exception on one platform still
            // lets the remaining platforms be reported.
            try {
                reporter.reportGrtEvent(eventName, params)
                OpLogUtil.d(
                    TAG,
                    "[GRT] 发送上报 GRT 事件：event=$eventName platform=$platform params=$params"
                )
            } catch (e: Exception) {
                OpLogUtil.e(TAG, "[GRT] report failed $eventName platform=$platform", e)
            }
        }
    }

    /**
     * 规则配置（product_id + platform + mediaSource + country(countryData) + grtEventName + maxLivingDays
     * + thresholdValue + triggerType + reportPlatforms + minInstallAppVersion，once 时另加 triggerCount / thresholdMultiplier）
     * 的 MD5 前 16 位作为统一幂等 key。
     * installKeySuffix 另由各分支拼在 SP 键上，用区分重装。
     */
    private fun stableKey(rule: GrtValueRule): String {
        // The lists are sorted before joining, so reordering mediaSource, reportPlatforms or
        // countryList in the config keeps the same key. Changing any listed field, such as
        // thresholdValue, starts a fresh accumulator.
        val normalizedMediaSource = rule.normalizedMediaSources().toList().sorted().joinToString(",")
        val sortedPlatforms = (rule.reportPlatforms ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sorted()
            .joinToString(",")
        // A null countryData contributes two empty parts. Country codes are trimmed and
        // uppercased, so "us" and "US" give the same key.
        val normalizedCountryType = rule.countryData?.countryType?.toString().orEmpty()
        val normalizedCountryList = rule.countryData?.countryList
            .orEmpty()
            .map { it.trim().uppercase(Locale.US) }
            .filter { it.isNotEmpty() }
            .sorted()
            .joinToString(",")

        val keyParts = mutableListOf(
            rule.productId,
            rule.platform,
            normalizedMediaSource,
            normalizedCountryType,
            normalizedCountryList,
            rule.grtEventName,
            rule.maxLivingDays.toString(),
            rule.thresholdValue.toString(),
            rule.triggerType.toString(),
            sortedPlatforms,
            rule.minInstallAppVersion ?: ""
        )
        // These fields enter the key only for once rules with the option active, so a change to
        // them on a repeat rule keeps its accumulator.
        if (rule.triggerType == GrtValueRule.TRIGGER_ONCE && rule.triggerCount >= 1) {
            keyParts.add(rule.triggerCount.toString())
        }
        if (rule.triggerType == GrtValueRule.TRIGGER_ONCE && rule.thresholdMultiplier >= 1) {
            keyParts.add("m" + rule.thresholdMultiplier)
        }
        val stableKey = keyParts.joinToString("|")
        // The hash is rendered as 32 lowercase hex characters, and only the first 16 are kept,
        // which is 8 bytes of the digest.
        val digest = MessageDigest.getInstance("MD5").digest(stableKey.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { b -> "%02x".format(b) }.take(16)
    }

    /**
     * 安装存活窗口（按真实天数）：安装天数 <= maxLivingDays（含边界）有效。
     */
    private fun isWithinLivingWindow(installDays: Int, maxLivingDays: Int): Boolean {
        // A maxLivingDays of zero or less rejects every install. For example, a limit of 7 accepts
        // install days 0 through 7.
        if (maxLivingDays <= 0) return false
        return installDays <= maxLivingDays
    }
}
