/*
 * Picks the value for one A/B test parameter. It tries, in order, the experiment bucket, then the
 * first matching strategy, then the parameter's default. resolveExperimentParam checks the
 * experiment's boundary first; a boundary that still waits on third-party data puts the parameter
 * into DelayedParamQueue and returns an empty value. Otherwise resolveExperimentValue gets a
 * bucket id from BucketCalculator and reads that slot from the matching layer in abData. It maps
 * the slot's string to one of the experiment's tags and falls back to resolveStrategyParam on any
 * miss. Tag names from experiment hits are added to the shared TagStore, and setAbData must run
 * before any experiment value is resolved.
 */
package com.game.sdk.abmodule.processor

import app.abtest.AbData
import app.abtest.AbResultData
import com.game.opsdk.core.abtest.model.Experiment
import com.game.opsdk.core.abtest.model.ExperimentValidationResult
import com.game.opsdk.core.abtest.model.Param
import com.game.opsdk.core.abtest.model.Strategy
import com.game.opsdk.core.abtest.model.Tag
import com.game.opsdk.core.abtest.validator.ExperimentConditionValidator
import com.game.opsdk.utils.log.OpLogUtil
import com.game.sdk.abmodule.manager.AbFlowModel

/**
 * 参数解析器 - 处理参数的实验值/策略值/Tag 匹配
 */
class AbParamResolver(
    private val trafficCalculator: AbFlowModel,
    private val conditionValidator: ExperimentConditionValidator
) {
    /**
     * Shared singleton, so tags saved here go into the same in-memory set any other TagStore user
     * sees.
     */
    private val tagStore = TagStore.getInstance()
    /**
     * Holds parameters whose conditions could not be judged yet, so they can be resolved later by
     * findParamValue.
     */
    private val delayedTaskQueue = DelayedParamQueue.getInstance()
    /**
     * lateinit: resolveExperimentValue reads abData.layer, so calling it before setAbData throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var abData: AbData

    /**
     * Replaces the data used for later bucket lookups; results already returned are not
     * recomputed.
     */
    fun setAbData(abData: AbData) {
        this.abData = abData
    }

    /**
     * 处理单个参数的实验逻辑，使用 boundary 做准入校验
     */
    fun resolveExperimentParam(param: Param, experiment: Experiment): Pair<AbResultData, Boolean> {
        val validationResult = experiment.boundary?.let {
            conditionValidator.validateExperimentWithResult(it, param.key)
        } ?: ExperimentValidationResult.valid()

        // An invalid result splits two ways: delayed (queued, flag true) or plainly not eligible
        // (flag false). Both give a null value, not the default.
        if (!validationResult.isValid) {
            return if (validationResult.needDelay) {
                // 第三方数据为空，加入延迟处理队列
                OpLogUtil.d("ABModelTest", "第三方条件值为空，添加到延迟处理队列: paramId=${param.id}, paramKey=${param.key}")

                delayedTaskQueue.enqueue(
                    param = param,
                    experiment = experiment,
                    reason = "第三方条件值为空，等待归因数据"
                )

                // 返回空结果
                Pair(AbResultData(keyText = param.key, valueText = null, tagText = ""), true)
            } else {
                // 条件不满足但不需要延迟，返回空结果
                OpLogUtil.d("ABModelTest", "条件不满足，也不需要延迟: paramId=${param.id}, paramKey=${param.key}")
                Pair(AbResultData(keyText = param.key, valueText = null, tagText = ""), false)
            }
        }

        OpLogUtil.d("ABModelTest", "满足实验条件，开始处理参数: paramId=${param.id}, paramKey=${param.key}")

        // May itself fall back to resolveStrategyParam, in which case tagText is "" and no tag is
        // saved.
        val paramResult = resolveExperimentValue(param, experiment)

        // 保存本地Tag
        if (!paramResult.tagText.isNullOrEmpty()) {
            saveTag(paramResult.tagText)
        }

        return Pair(paramResult, false)
    }

    /**
     * Returns true only for a matching, non-null, non-zero old version. For example, old 5 and new
     * 5 gives true, while old 0 and new 0 gives false, so 0 acts as "no version".
     */
    fun isVersionUnchanged(newVersion: Int, oldVersion: Int?): Boolean {
        if (oldVersion != null && oldVersion != 0 && oldVersion == newVersion) {
            OpLogUtil.d("ABModelTest", "旧版本号： $oldVersion : 新数据中版本号： $newVersion" + "没有发生变化， 直接返回原始数据 ")
            return true
        }
        return false
    }

    /**
     * 处理参数的策略值
     *
     * 优先级策略：
     * 1. 有策略且策略满足 → 返回策略值
     * 2. 策略条件需要延迟 → 加入延迟处理队列，返回空
     * 3. 无满足条件的策略 → 返回默认值
     *
     */
    fun resolveStrategyParam(param: Param): AbResultData {
        // Only the first strategy whose boundary passes is used; see matchStrategy for how a
        // pending strategy stops the search.
        val result = matchStrategy(param.strategy, param)
        var value = result.getStrategyValue()

        // Delay wins over both branches below. The task is queued with experiment = null, and
        // findParamValue returns false for such tasks.
        if (result.isDelayRequired()) {
            OpLogUtil.d("ABModelTest", "策略条件验证需要延迟处理，添加到延迟处理队列: paramId=${param.id}, paramKey=${param.key}")
            // 加入延迟处理队列（第三方条件值为空）
            delayedTaskQueue.enqueue(
                param = param,
                experiment = null,
                reason = "策略条件值为空，等待归因数据"
            )

            return AbResultData(keyText = param.key, valueText = null, tagText = "")
        } else if (value != null) {
            OpLogUtil.d("ABModelTest", "参数处理成功: paramKey=${param.key}, value=$value")
        } else {
            OpLogUtil.d("ABModelTest", "没有相关的策略， 使用参数的默认值， paramKey=${param.key} ， value= ${param.defaultValue}")
            // Reached when no strategy matched or the list was empty; the default may itself be
            // null.
            value = param.defaultValue
        }

        return AbResultData(
            keyText = param.key,
            valueText = value,
            tagText = "",
            paramVersionText = param.version
        )
    }

    /**
     * 查找参数的最终值
     * 优先级：延迟处理结果 > 默认值
     * 
     * @param param 参数对象（可选）
     * @return 参数值，可能为 null
     */
    private fun findParamValue(param: Param? = null): String? {
        // Keyed by param id; collects values resolved during this one pass over the queue.
        val abResultMap = mutableMapOf<String, String?>()
        
        // 1. 处理延迟队列中的任务，重新验证
        //    如果有匹配的实验和值，保存到 abResultMap 中
        delayedTaskQueue.processQueue { p, experiment ->
            // 检查延迟任务的实验是否满足实验条件
            if (experiment != null) {
                val boundary = experiment.boundary
                // Uses the Boolean variant of the validator; any failure, delayed or not, keeps
                // the task pending.
                if (boundary != null && !conditionValidator.validateExperiment(boundary, p.key)) {
                    OpLogUtil.d("ABModelTest", "延迟处理：实验条件仍不满足: paramId=${p.id}, paramKey=${p.key}")
                    // 条件不满足，返回 false
                    return@processQueue false
                }
            }

            // 检查 boundary 是否已获取到条件
            if (experiment != null) {
                val condition = experiment.boundary?.condition
                // Even when validation passes, an empty or null condition list keeps the task
                // pending.
                if (condition.isNullOrEmpty()) {
                    OpLogUtil.d("ABModelTest", "延迟处理：boundary 未获取: paramId=${p.id}, paramKey=${p.key}")
                    return@processQueue false
                }
            }

            // 检查 experiment 是否正确传递
            if (experiment == null) {
                 return@processQueue false
            }

            val paramResult = resolveExperimentValue(p, experiment)
            // 保存本地Tag
            if (!paramResult.tagText.isNullOrEmpty()) {
                saveTag(paramResult.tagText)

            }
            // toString turns the value into a String, and a null experiment value falls back to
            // the parameter's default.
            abResultMap[p.id] = paramResult.valueText?.toString() ?: p.defaultValue
            true
        }

        // 2. 如果延迟队列中有匹配的实验和值，立即返回
        if (param != null) {
            val abValue = abResultMap[param.id]
            // A null here also covers a resolved entry whose default was null. The result is null
            // if the id is still queued, otherwise the default.
            if (abValue == null) {
                if (delayedTaskQueue.containsParam(param.id)) {
                    // 参数在延迟队列中，但未找到实验值，返回 null
                    return null
                }
                return param.defaultValue
            }
            return abValue
        }
        return null
    }

    /**
     * 遍历所有策略，找到第一个满足条件的策略
     *
     * 遍历逻辑：
     * 1. 按顺序遍历 strategys 列表
     * 2. 对每个策略进行条件验证（validateExperimentWithResult）
     * 3. 找到第一个满足条件的策略，立即返回它的值
     * 4. 如果所有策略都不满足条件，返回空值
     */
    private fun matchStrategy(strategys: List<Strategy>, param: Param): StrategyValidationResult {
        // No strategies means no value and no delay, so resolveStrategyParam uses the default.
        if (strategys.isEmpty()) {
            return StrategyValidationResult(null, false)
        }

        // 遍历所有策略，找到第一个满足条件的策略
        for (strategy in strategys) {
            // 1. 验证单个策略的条件，返回 ValidationResult
            val validationResult = strategy.boundary?.let {
                conditionValidator.validateExperimentWithResult(it, param.key)
            } ?: ExperimentValidationResult.valid()

            // 2. 检查是否需要延迟处理
            if (validationResult.needDelay) {
                OpLogUtil.w(
                    "ABModelTest",
                    "策略条件验证需要延迟处理: paramId=${param.id}, paramKey=${param.key}"
                )
                return StrategyValidationResult(null, true)

            }

            // 2. 如果条件满足，返回这个策略的值
            if (validationResult.isValid) {
                OpLogUtil.d(
                    "ABModelTest",
                    "找到满足条件的策略: paramKey=${param.key}, value=${strategy.paramValue}"
                )
                // The strategy's paramValue is returned even if null, which resolveStrategyParam
                // then treats as "use default".
                return StrategyValidationResult(strategy.paramValue, false)
            }

            // 3. 如果条件不满足，继续尝试下一个策略
            OpLogUtil.d(
                "ABModelTest",
                "不在策略的范围内，继续取下一个策略: paramKey=${param.key}"
            )
        }

        // 4. 所有策略都不满足条件，返回 null
        return StrategyValidationResult(null, false)
    }


    /**
     * 检查是否有本地Tag
     */
    private fun hasLocalTags(experiment: Experiment): Boolean {
        // 检查本地是否有任何Tag数据
        return tagStore.hasTagData()
    }

    /**
     * 从tag列表中找到 isComparison 为 true 的元素，返回其value和tag名称
     */
    fun findComparisonTag(tags: List<Tag>): Pair<String?, String?> {
        // Returns the value and name of the first tag whose isComparison() is true, or (null,
        // null).
        if (tags.isEmpty()) return Pair(null, null)

        for (tag in tags) {
            if (tag.isComparison()) {
                return Pair(tag.value, tag.tag)
            }
        }

        return Pair(null, null)
    }

    /**
     * 根据tag字符串匹配tag列表中的元素，返回其value和实际的tag名称
     * 
     * @param tags tag列表
     * @param tagName 要匹配的tag名称
     * @return Pair<tag_value, tag_name> 如果找到则返回对应的value和tag名称，否则返回 Pair(null, null)
     */
    fun findTagByName(tags: List<Tag>, tagName: String): Pair<String?, String?> {
        // Exact, case-sensitive match on tag.tag, and the first match wins. An empty list or empty
        // name gives (null, null).
        if (tags.isEmpty() || tagName.isEmpty()) return Pair(null, null)

        for (tag in tags) {
            if (tag.tag.equals(tagName, ignoreCase = false)) {
                return Pair(tag.value, tag.tag)
            }
        }

        return Pair(null, null)
    }

    /**
     * 根据 layerId、abGroupId 和 expSchemaVer 生成 bucketId
     * 从 BucketCalculator 中拿到内部生成的 bucketId
     * 
     * @param experiment 实验对象
     * @return bucketId，如果生成失败返回 null
     */
    private fun generateBucketId(experiment: Experiment): Int? {
        // Any exception from getAbGroupId or BucketCalculator is logged and turned into null,
        // which sends the caller to the strategy fallback.
        return try {
            val layerId = experiment.layerId
            val abGroupId = trafficCalculator.getAbGroupId()
            val expSchemaVer = experiment.expSchemaVer
            
            // 从 BucketCalculator 中拿到 bucketId
            val bucketId = BucketCalculator.getBucketId(layerId, abGroupId, expSchemaVer)
            
            OpLogUtil.d("ABModelTest", "生成 Bucket ID: layerId=$layerId, abGroupId=$abGroupId, expSchemaVer=$expSchemaVer, bucketId=$bucketId")
            bucketId
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "生成 Bucket ID 失败: layerId=${experiment.layerId}", e)
            null
        }
    }

    /**
     * 根据生成的 Bucket ID 设置 resultValue
     * 去 abData 对应 layer 中的 bucket 去取值，拿到 bucket 数组
     * 根据 bucketId 取 bucket 数组里对应的值
     * 
     * @param param 参数对象
     * @param experiment 实验对象
     * @return AbResultData 返回参数结果
     */
    private fun resolveExperimentValue(param: Param, experiment: Experiment): AbResultData {
        // 1. 生成 Bucket ID
        val bucketId = generateBucketId(experiment)
        // Each miss below (no bucket id, no layer, empty bucket list, empty slot, unknown tag)
        // ends in resolveStrategyParam.
        if (bucketId == null) {
            OpLogUtil.w("ABModelTest", "未生成 Bucket ID: layerId=${experiment.layerId}")
            return resolveStrategyParam(param)
        }

        // 2. 去 abData 对应 layer 中的 bucket 去取值，拿到 bucket 数组
        val targetLayer = abData.layer.find { it.id == experiment.layerId }
        // A missing layer gives an empty list, so both cases are handled by the single check
        // below.
        val buckets = targetLayer?.resolvedBucket() ?: emptyList()

        if (targetLayer == null || buckets.isEmpty()) {
            OpLogUtil.w("ABModelTest", "未找到对应的 layer 或 bucket 列表为空: layerId=${experiment.layerId}")
            return resolveStrategyParam(param)
        }

        // 3. 根据 Bucket ID 取 bucket 数组里对应的值
        val bucketValue = buckets[bucketId]
        // An empty string in the slot means the bucket is not assigned to any tag.
        if (bucketValue.isEmpty()) {
            OpLogUtil.w("ABModelTest", "未找到对应的 bucket 值: layerId=${experiment.layerId}, bucketId=${bucketId}")
            return resolveStrategyParam(param)
        } else {
            // 根据 bucket 值匹配对应的 tag，匹配不到则走策略/默认值
            val (tagValue, tagVersion) = findTagByName(experiment.tag, bucketValue)
            // The second pair element is the tag name. It becomes tagText, which
            // resolveExperimentParam and findParamValue pass to saveTag.
            if (tagValue == null) {
                OpLogUtil.w("ABModelTest", "未找到实验数据paramId=${param.id}, paramKey=${param.key}, bucketId=${bucketId},  桶的值为=$bucketValue")
                return resolveStrategyParam(param)
            }
            else {
                OpLogUtil.d("ABModelTest", "获取实验的值: paramId=${param.id}, paramKey=${param.key}, bucketId=${bucketId},  value=$tagValue")

                // Only this path sets versionText and expIdText; strategy results carry
                // paramVersionText instead.
                return AbResultData(
                    keyText = param.key,
                    valueText = tagValue, // 这里会把bucket对应tag的value值返回去
                    tagText = tagVersion,
                    versionText = experiment.version,
                    expIdText = experiment.expId
                )
            }
        }
    }

    /**
     * 保存Tag
     */
    private fun saveTag(tagValue: String) {
        // Failures are logged and swallowed, so a tag error never blocks returning the value.
        try {
            tagStore.addTag(tagValue)
            OpLogUtil.d("ABModelTest", "保存 Tag:   tagValue=$tagValue")
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "保存 Tag 失败:", e)
        }
    }

    /**
     * 策略验证结果类
     * 用于封装 matchStrategy 的返回结果，包含策略值和是否需要延迟处理的标志
     *
     * @property value 匹配的策略值，如果没有找到则为 null
     * @property needDelay 是否需要延迟处理（第三方条件值为空）
     */
    data class StrategyValidationResult(
        val value: String?,
        val needDelay: Boolean = false
    ) {
        /**
         * 检查是否需要延迟处理
         */
        fun isDelayRequired(): Boolean = needDelay

        /**
         * 获取策略值
         */
        fun getStrategyValue(): String? = value
    }
}
