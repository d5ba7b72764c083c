/*
 * Picks a parameter's value by checking its strategies in list order with the validator. resolve
 * calls resolveStrategies and, when no strategy matched and no delay was signalled, falls back to
 * the parameter's defaultValue. Result carries either a value or the needDelay flag, which tells
 * callers to defer handling.
 */
package com.game.opsdk.core.abtest.processor

import com.game.opsdk.core.abtest.model.ExperimentValidationResult
import com.game.opsdk.core.abtest.model.Param
import com.game.opsdk.core.abtest.model.Strategy
import com.game.opsdk.core.abtest.validator.ExperimentConditionValidator
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 参数策略解析器
 *
 * 职责：
 * - 遍历参数的多条策略，逐条做条件判断，返回第一条满足的策略对应值
 * - 归因条件未就绪时返回 needDelay=true 的结果
 *
 * 持有 validator 用于单策略条件判断。
 */
class ExperimentStrategyResolver(
    private val validator: ExperimentConditionValidator
) {

    /**
     * Every needDelay result this class produces carries a null value.
     */
    data class Result(val value: String?, val needDelay: Boolean = false)

    /**
     * 遍历多条策略，逐条做条件判断，返回第一条满足的策略对应值
     *
     * @return Result.needDelay=true 表示归因条件未就绪
     */
    fun resolveStrategies(strategies: List<Strategy>, paramKey: String): Result {
        if (strategies.isEmpty()) return Result(null)
        OpLogUtil.d("AbCore", "开始遍历 [ $paramKey ] 的所有策略")

        /**
         * List order matters. The first strategy that has no boundary or a valid boundary wins,
         * and the strategies after it are never checked.
         */
        for ((idx, strategy) in strategies.withIndex()) {
            if (strategy.boundary == null) {
                OpLogUtil.d("AbCore", "策略[$idx]无 boundary 条件，视为全量满足: paramKey=$paramKey value=${strategy.paramValue}")
                return Result(strategy.paramValue)
            }
            val result = validator.validateExperimentWithResult(strategy.boundary, paramKey)
            when {
                // needDelay is checked before isValid, so a delayed verdict ends the loop before
                // any later strategy gets a chance to match.
                result.needDelay -> {
                    OpLogUtil.w("AbCore", "策略[$idx]归因条件未就绪: paramKey=$paramKey，停止遍历")
                    return Result(null, needDelay = true)
                }
                result.isValid -> {
                    OpLogUtil.d("AbCore", "策略[$idx]满足条件: paramKey=$paramKey value=${strategy.paramValue}")
                    return Result(strategy.paramValue)
                }
            }
            OpLogUtil.d("AbCore", "策略[$idx]不满足: paramKey=$paramKey，继续下一条")
        }
        OpLogUtil.d("AbCore", "所有策略均不满足: paramKey=$paramKey，将使用 defaultValue")
        return Result(null)
    }

    /**
     * 解析参数值（遍历取值 + defaultValue 兜底）
     *
     * @return Result.needDelay=true 表示归因条件未就绪，调用方延迟处理
     */
    fun resolve(param: Param): Result {
        val paramKey = param.key
        OpLogUtil.w("AbCore", "=================开始处理参数 ========$paramKey========")

        val strategyResult = resolveStrategies(param.strategy, paramKey)
        // A delay is passed through unchanged, so defaultValue is not applied while conditions are
        // still pending.
        if (strategyResult.needDelay) return strategyResult

        // A null from the strategies, whether from an empty list or no match, falls back to
        // defaultValue.
        val value = strategyResult.value ?: param.defaultValue
        OpLogUtil.d("AbCore", "策略解析完成: key=$paramKey value=$value")
        return Result(value)
    }

    /**
     * 验证策略边界条件，无 boundary 时视为通过
     */
    fun validateExperimentBoundary(strategy: Strategy, paramKey: String): ExperimentValidationResult {
        // This follows the same rule as resolveStrategies: a strategy without a boundary counts as
        // valid.
        return strategy.boundary
            ?.let { boundary -> validator.validateExperimentWithResult(boundary, paramKey) }
            ?: ExperimentValidationResult.valid()
    }
}
