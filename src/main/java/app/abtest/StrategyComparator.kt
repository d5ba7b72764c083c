/*
 * Orders strategies so that the preferred one comes first. More distinct condition keys win first,
 * then the higher maximum key priority, then the first shared key where
 * ExperimentPrioritySorter.compareDomain finds a difference. A negative result places strategyA
 * first. The object holds no state, so one instance serves every sort.
 */
package app.abtest

import com.game.opsdk.core.abtest.model.Strategy
import com.game.opsdk.core.abtest.processor.ExperimentPrioritySorter
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 策略比较器（三条排序规则）
 *
 * 规则1：条件种类多的靠前
 *
 * 规则2：条件种类数量一致时，比较最高优先级，优先级高的靠前
 *
 * 规则3：条件种类数量和优先级都一致时，逐 key 比较域大小
 */
object StrategyComparator : Comparator<Strategy> {
    override fun compare(strategyA: Strategy, strategyB: Strategy): Int {
        val keysA = getKeys(strategyA)
        val keysB = getKeys(strategyB)

        OpLogUtil.d("AbCore",
            "  比较策略: A(value=${strategyA.paramValue}) keys=$keysA  vs  B(value=${strategyB.paramValue}) keys=$keysB"
        )

        // 规则1：条件种类谁多谁靠前
        val countResult = keysB.size.compareTo(keysA.size)
        // Comparing B to A reverses the natural order: if A has 3 keys and B has 2, 2.compareTo(3)
        // is -1, so A comes first.
        if (countResult != 0) {
            OpLogUtil.d("AbCore", "  规则1(条件种类): A=${keysA.size}种 vs B=${keysB.size}种 → ${if (countResult < 0) "A胜" else "B胜"}")
            return countResult
        }
        // 规则2：优先级谁高谁靠前
        val priorityA = ExperimentPrioritySorter.maxKeyPriority(keysA)
        val priorityB = ExperimentPrioritySorter.maxKeyPriority(keysB)
        // Reversed in the same way, so the higher priority sorts earlier.
        val priorityResult = priorityB.compareTo(priorityA)
        if (priorityResult != 0) {
            OpLogUtil.d("AbCore", "  规则2(最高优先级): A=$priorityA vs B=$priorityB → ${if (priorityResult < 0) "A胜" else "B胜"}")
            return priorityResult
        }

        // 规则3：逐 key 比较域大小，命中即返回
        OpLogUtil.d("AbCore", "  规则1/2平局(种类=${keysA.size} 优先级=$priorityA)，进入规则3(域大小比较)")
        // Only keys both strategies share are walked, in KeyOrderComparator order, so the earliest
        // key with a differing domain decides.
        val orderedKeys = keysA.intersect(keysB).sortedWith(KeyOrderComparator())
        for (key in orderedKeys) {
            val rangeA = ExperimentPrioritySorter.collectConditionsByKey(strategyA.boundary, key)
            val rangeB = ExperimentPrioritySorter.collectConditionsByKey(strategyB.boundary, key)
            val compareResult = ExperimentPrioritySorter.compareDomain(rangeA, rangeB, 0, 0, key)
            if (compareResult != 0) {
                OpLogUtil.d("AbCore", "  规则3命中: key=$key → ${if (compareResult < 0) "A胜" else "B胜"}")
                return compareResult
            }
        }

        // Returning 0 keeps tied strategies in their input order only if the calling sort is
        // stable.
        OpLogUtil.d("AbCore", "  三条规则均平局，稳定排序保持原顺序")
        // 规则 全部平局
        return 0
    }

    /**
     * 取出条件树中参与排序的 key。
     */
    private fun getKeys(strategy: Strategy): Set<String> {
        // Returns a Set, so a key repeated in the tree counts once toward rule 1.
        return ExperimentPrioritySorter.extractConditionKeys(strategy.boundary)
    }
}
