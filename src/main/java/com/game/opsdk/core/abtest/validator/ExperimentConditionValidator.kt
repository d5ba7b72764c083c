/*
 * Decides whether the current device and user satisfy an experiment's Boundary, with three
 * outcomes: valid, invalid, or needDelay when attribution or OAID data is not yet available.
 * validateExperimentWithResult combines condition groups with OR or AND, and each group combines
 * its ConditionX entries the same way. evaluateCondition dispatches each entry by key to an
 * evaluator that reads device or attribution state, and the evaluators share match helpers that
 * interpret the numeric operator codes. A needDelay result propagates upward, so the caller can
 * retry later instead of treating missing data as a failure.
 */
package com.game.opsdk.core.abtest.validator

import android.app.Application
import com.game.opsdk.core.abtest.model.Boundary
import com.game.opsdk.core.abtest.model.Condition
import com.game.opsdk.core.abtest.model.ConditionX
import com.game.opsdk.core.abtest.model.ExperimentValidationResult
import com.game.opsdk.core.abtest.model.RamRange
import com.game.opsdk.core.contract.AttributionBridge
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 实验条件校验引擎
 *
 * 负责校验实验的 Boundary 过滤条件是否满足当前设备/用户环境。
 * 支持的校验类型：设备信息、版本、归因、国家、安装时长、标签等条件 key。
 *
 * 使用：
 * ```kotlin
 * val engine = ExperimentConditionValidator(application)
 * val pass = engine.validateExperiment(boundary, "exp-key")
 * ```
 */
class ExperimentConditionValidator(
    private val context: Application
) {

    /**
     * 验证实验是否满足 Boundary 中定义的过滤条件
     * @return true=通过（或无条件），false=不满足
     */
    fun validateExperiment(boundary: Boundary, name: String = ""): Boolean =
        validateExperimentWithResult(boundary, name).isValid

    /**
     * An empty boundary passes immediately. Under OR, the first valid group wins; if no group is
     * valid but any group asked for delay, the outcome is needDelay rather than invalid. Under
     * AND, the first group that is invalid or delayed ends evaluation and is returned as is.
     */
    fun validateExperimentWithResult(
        boundary: Boundary,
        name: String = ""
    ): ExperimentValidationResult {
        if (boundary.condition.isEmpty()) return ExperimentValidationResult.valid()
        OpLogUtil.d("AbCore", "验证 boundary[$name]: conditionType=${boundary.conditionType} groups=${boundary.condition.size}")
        // conditionType 8 selects OR both at this level and inside each group. Any other value is
        // treated as AND.
        return if (boundary.conditionType == 8) {
            // 顶层 OR：每组内部可以是 OR 或 AND
            var hasPendingDelay = false
            for (condition in boundary.condition) {
                val groupResult = if (condition.conditionType == 8) {
                    checkAnyCondition(condition, name)
                } else {
                    checkAllConditions(condition, name)
                }
                when {
                    // Delay is checked before validity, so a result flagged both ways counts as
                    // pending and the scan continues.
                    groupResult.needDelay -> hasPendingDelay = true
                    groupResult.isValid -> return groupResult
                }
            }
            if (hasPendingDelay) ExperimentValidationResult.needDelay() else ExperimentValidationResult.invalid()
        } else {
            // 顶层 AND：每组内部可以是 OR 或 AND
            for (condition in boundary.condition) {
                val groupResult = if (condition.conditionType == 8) {
                    checkAnyCondition(condition, name)
                } else {
                    checkAllConditions(condition, name)
                }
                // Because evaluation stops at the first delay, later groups are not evaluated, and
                // a delayed group hides a later invalid one.
                if (groupResult.needDelay || !groupResult.isValid) return groupResult
            }
            ExperimentValidationResult.valid()
        }
    }

    /**
     * Inside an AND group, evaluation stops at the first delayed or invalid condition and returns
     * it. An empty list is valid.
     */
    private fun checkAllConditions(condition: Condition, experimentKey: String): ExperimentValidationResult {
        for (c in condition.condition) {
            val r = evaluateCondition(c)
            OpLogUtil.d("AbCore", "[$experimentKey] AND条件: key=${c.key} op：${c.operatorName()} valid=${r.isValid} delay=${r.needDelay}")
            if (r.needDelay || !r.isValid) return r
        }
        return ExperimentValidationResult.valid()
    }

    /**
     * Inside an OR group, an empty list yields invalid, because it has no passing entry and no
     * pending one.
     */
    private fun checkAnyCondition(condition: Condition, experimentKey: String): ExperimentValidationResult {
        var hasPendingDelay = false
        for (c in condition.condition) {
            val r = evaluateCondition(c)
            OpLogUtil.d("AbCore", "[$experimentKey] OR条件: key=${c.key} op=${c.operatorName()} valid=${r.isValid} delay=${r.needDelay}")
            when {
                r.needDelay -> hasPendingDelay = true
                r.isValid -> return r
            }
        }
        return if (hasPendingDelay) ExperimentValidationResult.needDelay() else ExperimentValidationResult.invalid()
    }

    /**
     * 验证单个条件（对外接口）
     */
    fun validateCondition(conditionX: ConditionX): Boolean = evaluateCondition(conditionX).isValid

    /**
     * 条件求值入口，按 key 分发到具体验证方法
     */
    private fun evaluateCondition(conditionX: ConditionX): ExperimentValidationResult {
        // Any exception thrown by an evaluator or by DeviceUtils becomes invalid, so a faulty
        // condition fails only its own branch of the AND/OR tree.
        return try {
            when (conditionX.key) {
                // ── 归因相关（需等待 Attribution 就绪）──
                "campaign_id" -> evaluateCampaign(conditionX)
                "media_source" -> evaluateMediaSource(conditionX)

                // ── App 版本相关 ──
                "app_version" -> toResult(evaluateAppVersion(conditionX))
                "first_app_version" -> toResult(evaluateFirstAppVersion(conditionX))

                // ── OS 版本 ──
                "os_version" -> toResult(evaluateOsVersion(conditionX))

                // ── 地区 ──
                "country" -> toResult(evaluateCountry(conditionX))

                // ── 时间 ──
                "create_dt" -> toResult(evaluateCreateDate(conditionX))
                "living_days" -> toResult(evaluateLivingDays(conditionX))

                // ── 能力相关 ──
                "has_advertising_id" -> evaluateAdvertisingId(conditionX)

                // ── 设备信息 ──
                "device_ram" -> toResult(evaluateDeviceRam(conditionX))
                "device_ram_type" -> toResult(evaluateDeviceRamType(conditionX))
                "device_category" -> toResult(evaluateDeviceCategory(conditionX))
                "device_resolution_type" -> toResult(evaluateResolution(conditionX))

                // ── 暂不支持，延迟处理 ──
                "user_tags" -> {
                    // user_tags always reports needDelay. Under AND this keeps the whole boundary
                    // pending; under OR it yields needDelay only when no other entry passes.
                    OpLogUtil.d("AbCore", "  user_tags: 尚未实现 → needDelay")
                    ExperimentValidationResult.needDelay()
                }

                else -> {
                    // Unrecognised keys pass, so a condition with an unknown key cannot fail an
                    // AND group on its own.
                    OpLogUtil.w("AbCore", "未知条件 key: ${conditionX.key}，默认通过")
                    ExperimentValidationResult.valid()
                }
            }
        } catch (e: Exception) {
            OpLogUtil.e("AbCore", "条件验证异常: key=${conditionX.key}", e)
            ExperimentValidationResult.invalid()
        }
    }

    /** Boolean → ExperimentValidationResult 转换 */
    private fun toResult(pass: Boolean): ExperimentValidationResult =
        if (pass) ExperimentValidationResult.valid() else ExperimentValidationResult.invalid()

    // region 各条件验证方法

    /** 应用版本（versionName），支持 list 和 Version compare */
    private fun evaluateAppVersion(condition: ConditionX): Boolean {
        // In list form, version strings are compared by case-insensitive equality; otherwise they
        // are compared segment by segment through matchVersion.
        val versionName = DeviceUtils.getVersionName(context)
        val pass = if (condition.isListValue()) {
            matchStringList(versionName, condition)
        } else {
            matchVersion(versionName, condition)
        }
        OpLogUtil.d("AbCore", "  app_version: 实际=$versionName ${condition.operatorName()} 条件=${condition.value} → $pass")
        return pass
    }

    /** 首次安装版本（versionCode），支持 list 和 Version compare */
    private fun evaluateFirstAppVersion(condition: ConditionX): Boolean {
        // The install version code is compared the same way as versionName, so a scalar condition
        // such as "120" is treated as a one-segment version.
        val installVersionCode = DeviceUtils.getInstallVersionCode(context)
        val pass = if (condition.isListValue()) {
            matchStringList(installVersionCode, condition)
        } else {
            matchVersion(installVersionCode, condition)
        }
        OpLogUtil.d("AbCore", "  first_app_version: 实际=$installVersionCode ${condition.operatorName()} 条件=${condition.value} → $pass")
        return pass
    }

    /** OS 版本（仅取大版本号整数比较），支持 list */
    private fun evaluateOsVersion(condition: ConditionX): Boolean {
        val osVersion = DeviceUtils.getOsVersion()
        // Only the leading segment counts: "13.1.2" becomes 13, and an unparseable or empty string
        // becomes 0.
        val major = osVersion.split(".").firstOrNull()?.toIntOrNull() ?: 0
        val pass = if (condition.isListValue()) {
            matchIntList(major, condition)
        } else {
            matchInt(major, condition)
        }
        OpLogUtil.d("AbCore", "  os_version: 实际=$major ${condition.operatorName()} 条件=${condition.value} → $pass")
        return pass
    }

    /** 国家代码 */
    private fun evaluateCountry(condition: ConditionX): Boolean {
        // matchStringList already ignores case, so upper-casing only affects the logged value.
        val deviceCountry = DeviceUtils.getDeviceCountry().uppercase()
        val pass = matchStringList(deviceCountry, condition)
        OpLogUtil.d("AbCore", "  country: 实际=$deviceCountry ${condition.operatorName()} 条件=${condition.getStringListValue()} → $pass")
        return pass
    }

    /**
     * campaign_id：归因就绪后做字符串列表匹配，未就绪时需延迟
     */
    private fun evaluateCampaign(condition: ConditionX): ExperimentValidationResult {
        // Attribution must be ready before the campaign is read; until then the condition is
        // pending, not failed.
        if (!com.game.opsdk.core.contract.AttributionBridge.isReadyForAb) {
            OpLogUtil.d("AbCore", "  campaign_id: 归因未就绪 → needDelay")
            return ExperimentValidationResult.needDelay()
        }
        val campaign = com.game.opsdk.core.contract.AttributionBridge.campaign
        // The campaign is matched by case-insensitive list membership, so only operators 5 and 6
        // can pass.
        val pass = matchStringList(campaign, condition)
        OpLogUtil.d("AbCore", "  campaign_id: 实际=$campaign ${condition.operatorName()} 条件=${condition.getStringListValue()} → $pass")
        return toResult(pass)
    }

    /** media_source：归因就绪后做字符串列表匹配，af_organic 视为 organic */
    private fun evaluateMediaSource(condition: ConditionX): ExperimentValidationResult {
        if (!com.game.opsdk.core.contract.AttributionBridge.isReadyForAb) {
            OpLogUtil.d("AbCore", "  media_source: 归因未就绪 → needDelay")
            return ExperimentValidationResult.needDelay()
        }
        var channel = com.game.opsdk.core.contract.AttributionBridge.channel
        // af_organic is normalised, so a condition listing "organic" matches both spellings.
        if (channel.equals("af_organic", ignoreCase = true)) channel = "organic"
        val pass = matchStringList(channel, condition)
        OpLogUtil.d("AbCore", "  media_source: 实际=$channel ${condition.operatorName()} 条件=${condition.getStringListValue()} → $pass")
        return toResult(pass)
    }

    /** RAM 总量（GB），支持 list 和单值比较 */
    private fun evaluateDeviceRam(condition: ConditionX): Boolean {
        val memoryMb = DeviceUtils.getMemorySize(context)
        // The value is divided by 1024 and rounded up, so 3800 gives ceil(3.71) = 4, and 4096
        // gives exactly 4.
        val ramGb = kotlin.math.ceil(memoryMb / 1024.0).toInt()
        val pass = if (condition.isListValue()) {
            matchIntList(ramGb, condition)
        } else {
            matchInt(ramGb, condition)
        }
        OpLogUtil.d("AbCore", "  device_ram: 实际=${ramGb}GB ${condition.operatorName()} 条件=${condition.value} → $pass")
        return pass
    }

    /** 设备档位：按 RAM 区间判断是否命中任一档位范围 */
    private fun evaluateDeviceRamType(condition: ConditionX): Boolean {
        val memoryMb = DeviceUtils.getMemorySize(context)
        val ramGb = kotlin.math.ceil(memoryMb / 1024.0).toInt()
        // A null list means the value could not be parsed into ranges, and the condition then
        // fails whatever the operator.
        val ranges = condition.getRamTypeList()
        if (ranges == null) {
            OpLogUtil.w("AbCore", "  device_ram_type: 无法解析档位列表 value=${condition.value} → false")
            return false
        }
        // 检查 RAM 是否落入任一有效区间 [min, max)
        val match: RamRange? = ranges.firstOrNull { range ->
            val min = range.min ?: 0
            // Ranges are half-open: a missing min means 0 and a missing max means unbounded. For
            // example, [4-8) matches a 4 GB device but not an 8 GB one. The first matching range
            // supplies the label used in the log.
            val max = range.max
            ramGb >= min && (max == null || ramGb < max)
        }
        val inRange = match != null
        // op=5(in list) → inRange, op=6(notin list) → !inRange, 其他 → false
        val pass = when (condition.operator) {
            // Operator 5 passes when the RAM falls in any range and 6 when it falls in none, so an
            // empty range list fails 5 and passes 6. Comparison operators always fail here.
            5 -> inRange
            6 -> !inRange
            else -> false
        }
        val opName = condition.operatorName()
        val rangeDesc = ranges.map {
            val min = it.min ?: 0
            val max = it.max ?: "∞"
            "[$min-$max)"
        }
        OpLogUtil.d("AbCore", "  device_ram_type: 实际=${ramGb}GB $opName 档位=$rangeDesc 命中=${match?.label ?: "无"} → $pass")
        return pass
    }

    /** 设备类型：phone/tablet，支持 list */
    private fun evaluateDeviceCategory(condition: ConditionX): Boolean {
        // Any category other than "tablet", including unknown values, is treated as "phone".
        val category = when (DeviceUtils.getDeviceCategory(context)) {
            "tablet" -> "tablet"
            else -> "phone"
        }
        val pass = matchStringList(category, condition)
        OpLogUtil.d("AbCore", "  device_category: 实际=$category ${condition.operatorName()} 条件=${condition.getStringListValue()} → $pass")
        return pass
    }

    /** 激活时间与条件时间比较，条件值缺失时不通过 */
    private fun evaluateCreateDate(condition: ConditionX): Boolean {
        val activateTime = DeviceUtils.getActivateTime(context)
        val conditionTime = condition.getLongValue()
        // A missing or unparseable condition time fails. Otherwise the operator codes match those
        // of matchInt, and the raw values from getActivateTime and getLongValue are compared
        // directly, so both must use the same time unit.
        val pass = if (conditionTime == null) {
            false
        } else when (condition.operator) {
            1 -> activateTime >= conditionTime
            2 -> activateTime <= conditionTime
            3 -> activateTime > conditionTime
            4 -> activateTime < conditionTime
            9 -> activateTime == conditionTime
            10 -> activateTime != conditionTime
            else -> false
        }
        OpLogUtil.d("AbCore", "  create_dt: 实际=$activateTime ${condition.operatorName()} 条件=${condition.value} → $pass")
        return pass
    }

    /** 安装天数 */
    private fun evaluateLivingDays(condition: ConditionX): Boolean {
        // Install days accept either a list with in/not-in operators or a scalar comparison.
        val installDays = DeviceUtils.getInstallDays(context)
        val pass = if (condition.isListValue()) {
            matchIntList(installDays, condition)
        } else {
            matchInt(installDays, condition)
        }
        OpLogUtil.d("AbCore", "  living_days: 实际=${installDays}天 ${condition.operatorName()} 条件=${condition.value} → $pass")
        return pass
    }

    /** 屏幕分辨率档位，支持 list */
    private fun evaluateResolution(condition: ConditionX): Boolean {
        // Resolution is matched only as a list, so scalar operators always fail here.
        val resolution = DeviceUtils.getResolution(context)
        val pass = matchStringList(resolution, condition)
        OpLogUtil.d("AbCore", "  device_resolution_type: 实际=$resolution ${condition.operatorName()} 条件=${condition.getStringListValue()} → $pass")
        return pass
    }

    /** 是否拥有广告 ID（OAID）
     * OAID 异步获取，需检查当前是否已就绪：
     * - OAID 已就绪(非空) → 实际值按 1 处理，条件满足/不满足由 op 判定
     * - OAID 未就绪(null 或空) → needDelay=true
     */
    private fun evaluateAdvertisingId(condition: ConditionX): ExperimentValidationResult {
        val oaid = DeviceUtils.getOaidGlobal()
        // An empty OAID is treated like an absent one, which keeps the condition pending until a
        // value arrives.
        if (oaid.isNullOrEmpty()) {
            // OAID 尚未获取完成，标记需要延迟
            OpLogUtil.d("AbCore", "  has_advertising_id: OAID 未就绪 → needDelay")
            return ExperimentValidationResult.needDelay()
        }
        // OAID 已就绪，按条件语义验证
        val actualValue = 1
        val pass = matchInt(actualValue, condition)
        OpLogUtil.d("AbCore", "  has_advertising_id: 实际=1(有OAID) ${condition.operatorName()} 条件=${condition.value} → $pass")
        return toResult(pass)
    }
    // endregion

    // region 匹配工具方法

    /**
     * 单个整数 vs 条件值（标量）
     */
    private fun matchInt(actual: Int, condition: ConditionX): Boolean {
        // A condition value that cannot be read as an Int fails every operator, and unknown
        // operator codes also fail.
        val condValue = condition.getIntValue() ?: return false
        return when (condition.operator) {
            9 -> actual == condValue   // op=9 等于
            10 -> actual != condValue  // op=10 不等于
            1 -> actual >= condValue   // op=1 大于等于
            2 -> actual <= condValue   // op=2 小于等于
            3 -> actual > condValue    // op=3 大于
            4 -> actual < condValue    // op=4 小于
            else -> false
        }
    }

    /**
     * 单个整数 vs 条件值列表（op=5 in / op=6 notin）
     */
    private fun matchIntList(actual: Int, condition: ConditionX): Boolean {
        // A value that is not a list fails, as do operators other than 5 and 6.
        val values = condition.getIntListValue() ?: return false
        return when (condition.operator) {
            5 -> values.contains(actual)
            6 -> !values.contains(actual)
            else -> false
        }
    }

    /**
     * 单个字符串 vs 条件值列表（op=5 in / op=6 notin，忽略大小写）
     */
    private fun matchStringList(actual: String, condition: ConditionX): Boolean {
        // Matching ignores case, so "us" in the list matches an actual value of "US".
        val values = condition.getStringListValue() ?: return false
        return when (condition.operator) {
            5 -> values.any { it.equals(actual, ignoreCase = true) }
            6 -> values.none { it.equals(actual, ignoreCase = true) }
            else -> false
        }
    }

    /**
     * 版本号比较（op 支持 1/2/3/4/9/10）
     * 比较逻辑：逐段比较各版本号段，缺失段按 0 处理
     */
    private fun matchVersion(actualVersion: String, condition: ConditionX): Boolean {
        // Only String or Number values are accepted; a Number such as 2.1 becomes "2.1".
        val expectedVersion = when (val v = condition.value) {
            is String -> v.trim()
            is Number -> v.toString().trim()
            else -> return false
        }
        // Non-numeric segments are dropped rather than set to zero, so "1.2-beta.3" parses as [1,
        // 3].
        val actualParts = actualVersion.trim().split(".").mapNotNull { it.toIntOrNull() }
        val expectedParts = expectedVersion.split(".").mapNotNull { it.toIntOrNull() }

        // If either side has no numeric segment, every operator fails.
        if (actualParts.isEmpty() || expectedParts.isEmpty()) return false

        // 逐段比较
        val maxLen = maxOf(actualParts.size, expectedParts.size)
        // Missing trailing segments count as 0, so "1.2" equals "1.2.0". For "1.10" against "1.9",
        // the second segment decides because 10 > 9.
        for (i in 0 until maxLen) {
            val a = actualParts.getOrElse(i) { 0 }
            val e = expectedParts.getOrElse(i) { 0 }
            if (a != e) {
                // 第一个不同段决定大小关系
                val greater = a > e
                // The first differing segment settles the result, so here >= behaves as > and <=
                // behaves as <.
                return when (condition.operator) {
                    3 -> greater
                    4 -> !greater
                    1 -> greater
                    2 -> !greater
                    9 -> false
                    10 -> true
                    else -> false
                }
            }
        }
        // 全部段相等
        return when (condition.operator) {
            // Equal versions satisfy operators 9, 1 and 2, while 3, 4 and 10 fail.
            9 -> true
            10 -> false
            1, 2 -> true // 相等时 >= 和 <= 都满足
            else -> false
        }
    }
    // endregion
}
