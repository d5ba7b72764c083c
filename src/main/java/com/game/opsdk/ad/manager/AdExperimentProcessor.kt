/*
 * Turns an AdAbTest's parameter list into an ordered key-to-value map by running each param
 * through a resolver built once in init. resolveParams keeps the list order, uses a param's
 * defaultValue when its result has no value, and reports whether any param asked for delay.
 */
package com.game.opsdk.ad.manager

import android.app.Application
import com.game.opsdk.ad.model.AdAbTest
import com.game.opsdk.core.abtest.processor.ExperimentStrategyResolver
import com.game.opsdk.core.abtest.validator.ExperimentConditionValidator
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 广告实验参数处理器。
 *
 * 调用 [ExperimentStrategyResolver] 逐个解析 param 的策略，返回 key→value Map。
 */
class AdExperimentProcessor(application: Application) {

    private val strategyResolver: ExperimentStrategyResolver

    init {
        val validator = ExperimentConditionValidator(application)
        strategyResolver = ExperimentStrategyResolver(validator)
    }

    /**
     * 处理广告实验参数
     *
     * @param adAbTest 全局 AB 参数配置
     * @return 参数解析结果（LinkedHashMap 保留参数顺序）
     */
    fun resolveParams(adAbTest: AdAbTest): ProcessResult {
        var hadNeedDelay = false
        val results = LinkedHashMap<String, String>()

        adAbTest.param.forEach { param ->
            val result = strategyResolver.resolve(param)

            // The flag is sticky: a single needDelay result makes the whole ProcessResult report
            // true.
            if (result.needDelay) {
                hadNeedDelay = true
            }

            // 使用 param.key 作为结果 key，未解析出值时取默认值。
            val resultKey = param.key
            val resultValue = if (result.value != null) {
                result.value
            } else {
                param.defaultValue
            }
            // A repeated key overwrites the earlier value but keeps its first position; for keys
            // a, b, a the order is a, b, and a holds the last value.
            results[resultKey] = resultValue
        }

        OpLogUtil.d("AdExperimentProcessor",
            "广告实验参数解析完成: ${results.size} 个参数 hadNeedDelay=$hadNeedDelay")

        return ProcessResult(results, hadNeedDelay)
    }
}
