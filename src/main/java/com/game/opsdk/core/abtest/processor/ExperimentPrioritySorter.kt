/*
 * Ranks A/B strategies by how narrow their conditions are. The helper functions pull conditions or
 * keys out of a Boundary. estimateDomain turns a condition list into an integer size, where a
 * smaller size means a stricter strategy. compareDomain compares two such sizes and uses version
 * as the tiebreak. sortStrategies hands the actual ordering to StrategyComparator and only logs
 * around it. The object holds no state, so its functions can be called in any order.
 */
package com.game.opsdk.core.abtest.processor

import app.abtest.StrategyComparator
import com.game.opsdk.core.abtest.model.Boundary
import com.game.opsdk.core.abtest.model.ConditionX
import com.game.opsdk.core.abtest.model.Strategy
import com.game.opsdk.utils.log.OpLogUtil
import priority.KeyPriorityTable

/**
 * 策略优先级排序器
 *
 * 职责：
 * - 对多条策略排序，取最优策略
 * - 估算策略条件域大小（条件越严格 → 域越小 → 优先级越高）
 */
object ExperimentPrioritySorter {

    // ── 条件提取 ──────────────────────────────────────────────────────────────

    /**
     * 收集 boundary 中所有 key 等于 [key] 的条件
     */
    internal fun collectConditionsByKey(boundary: Boundary?, key: String): List<ConditionX> {
        // Flattens every condition group in the boundary and keeps only the conditions with a
        // matching key. A null boundary or a null group list yields an empty list.
        return boundary?.condition?.flatMap { cond -> cond.condition.filter { it.key == key } }
            ?: emptyList()
    }

    /**
     * 提取 boundary 中出现的所有条件 key
     */
    internal fun extractConditionKeys(boundary: Boundary?): Set<String> {
        // Keys from all groups are merged into one set, so a key that repeats across groups counts
        // once.
        return boundary?.condition?.flatMap { it.condition }?.map { it.key }?.toSet()
            ?: emptySet()
    }

    /**
     * 取一组条件 key 中的最大优先级（未配置的 key 视为 0）
     */
    internal fun maxKeyPriority(keys: Set<String>): Int {
        // Keys missing from KeyPriorityTable count as 0, and an empty set also returns 0.
        return keys.maxOfOrNull { KeyPriorityTable.priorities[it] ?: 0 } ?: 0
    }

    // ── 域估算 ──────────────────────────────────────────────────────────────

    /**
     * 比较两个实验的 domain 大小
     *
     * @return <0 → A 更严格（排前）; >0 → B 更严格; =0 → 平局
     */
    internal fun compareDomain(
        conditionsA: List<ConditionX>,
        conditionsB: List<ConditionX>,
        versionA: Int,
        versionB: Int,
        paramKey: String
    ): Int {
        val domA = estimateDomain(conditionsA)
        val domB = estimateDomain(conditionsB)
        // The smaller domain sorts first. On equal domains the higher version wins: versionA=3 and
        // versionB=5 give 5.compareTo(3)=1, so B comes first. The result is 0 only when both
        // domains and versions are equal.
        val cmp = when {
            domA < domB -> -1
            domA > domB -> 1
            // domain 相同 → version DESC 兜底
            else -> versionB.compareTo(versionA)
        }
        val verdict = when {
            cmp < 0 -> "A域更小(${domA}<${domB}) → A胜"
            cmp > 0 -> "B域更小(${domB}<${domA}) → B胜"
            else -> "域相同(${domA}) version兜底 → 平局"
        }
        OpLogUtil.d("AbCore", "    域估算[$paramKey]: A=$domA vs B=$domB → $verdict")
        return cmp
    }

    // ── 策略排序 ──────────────────────────────────────────────────────────────

    /**
     * 对多条策略排序，排序后的第一条为最优策略。
     * 用于多策略同时满足时的优先取用。
     */
    fun sortStrategies(strategies: List<Strategy>): List<Strategy> {
        // 单策略无需排序，直接返回原列表
        if (strategies.size <= 1) return strategies
        OpLogUtil.d("AbCore", "策略宏观排序: 共 ${strategies.size} 条满足条件的策略参与竞争")
        // sortedWith builds a new list, so the caller's list keeps its order; the size check above
        // returns the input list itself.
        val sorted = strategies.sortedWith(StrategyComparator)
        OpLogUtil.d("AbCore", "排序完成: 最优策略 paramValue=${sorted.first().paramValue}")
        return sorted
    }

    /**
     * 估算策略条件域大小，供排序使用。
     * domain 越小代表条件越严格，越精准。
     */
    internal fun estimateDomain(conditions: List<ConditionX>): Int {
        // An empty list means no constraint, so it ranks as the widest possible domain.
        if (conditions.isEmpty()) return Int.MAX_VALUE

        // ram_type(op=5) IN — 以范围跨度之和为 domain 值，约束越窄优先级越高
        // 注意：若范围中任一区间 max 为空，说明包含无上界兜底，视为全量最低优先
        val ramCondition = conditions.firstOrNull { it.operator == 5 }
        // The first operator-5 condition decides the whole result, and any other conditions in the
        // list are then ignored.
        if (ramCondition != null) {
            val ramTypeList = ramCondition.getRamTypeList()
            if (ramTypeList != null) {
                val hasEmptyUpper = ramTypeList.any { it.max == null }
                if (hasEmptyUpper) {
                    OpLogUtil.d("AbCore", "      estimateDomain: ram_type含无上界范围 → MAX")
                    return Int.MAX_VALUE
                }
                // Each range counts at least 1 and the total is at least 1, so [0-4] and [8-8]
                // give 4 + 1 = 5. Here max is non-null because the null case already returned
                // above.
                val spanSum = maxOf(1, ramTypeList.sumOf { maxOf(1, it.max!! - (it.min ?: 0)) })
                OpLogUtil.d("AbCore", "      estimateDomain: ram_type范围${ramTypeList.map { "[${it.min ?: 0}-${it.max}]" }} 跨度合计=$spanSum")
                return spanSum
            }
            // Without ranges, the domain is the number of listed values. The string list is tried
            // before the int list, and if neither is present the result is MAX.
            val size = ramCondition.getStringListValue()?.size
                ?: ramCondition.getIntListValue()?.size
                ?: Int.MAX_VALUE
            OpLogUtil.d("AbCore", "      estimateDomain: IN列表 value=${ramCondition.value} size=$size")
            return size
        }

        // NOT_IN(op=6)：排除项不缩小域，返回 MAX
        if (conditions.any { it.operator == 6 }) {
            OpLogUtil.d("AbCore", "      estimateDomain: NOT_IN → MAX")
            return Int.MAX_VALUE
        }

        // 数值比较(op 1~4)：计算上下界跨度；EQ(op=9) 仅记录
        var lower: Double? = null
        var upper: Double? = null
        var hasExactMatch = false
        for (cond in conditions) {
            if (cond.operator == 9) hasExactMatch = true
            // 版本号字符串（如 1.2.3）按每段 10000 进位折算为数值
            val num = cond.getFloatValue()?.toDouble()
                ?: cond.getIntValue()?.toDouble()
                ?: (cond.getStringValue()?.takeIf { it.contains('.') }?.let { str ->
                    var weight = 1_0000.0 * 1_0000.0
                    var r = 0.0
                    // Up to three segments are weighted 1e8, 1e4 and 1, so "1.2.3" becomes
                    // 100020003. A non-integer segment makes the whole value null, and then
                    // continue skips the condition.
                    str.split(".").take(3).forEach { part ->
                        r += (part.toIntOrNull() ?: return@let null) * weight
                        weight /= 1_0000.0
                    }
                    r
                })
                ?: continue

            // Bounds tighten across conditions: lower keeps the largest start and upper keeps the
            // smallest end. Operators 2 and 3 shift by one, so lower acts as an inclusive start
            // and upper as an exclusive end. Any other operator leaves both bounds unchanged.
            when (cond.operator) {
                1  -> lower = if (lower != null) maxOf(lower, num) else num
                2  -> upper = if (upper != null) minOf(upper, num + 1) else num + 1
                3  -> lower = if (lower != null) maxOf(lower, num + 1) else num + 1
                4  -> upper = if (upper != null) minOf(upper, num) else num
                9  -> hasExactMatch = true
            }
        }

        // EQ(op=9)：单一精确值，域=1，最严格，排最前
        if (hasExactMatch) {
            // Any operator-9 condition returns 1, whatever other bounds the list sets.
            OpLogUtil.d("AbCore", "      estimateDomain: EQ精确匹配 → 1")
            return 1
        }

        // 有上界时计算跨度，否则视为 MAX
        val span = if (upper != null) maxOf(0.0, upper - (lower ?: 0.0)).toInt() else Int.MAX_VALUE
        OpLogUtil.d("AbCore", "      estimateDomain: 数值范围 lower=${lower ?: "0(隐式)"} upper=$upper → span=$span")
        return span
    }
}
