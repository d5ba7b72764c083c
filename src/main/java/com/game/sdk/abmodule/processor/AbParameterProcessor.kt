/*
 * Works out and stores the A/B test parameter values for the app, one result per parameter key,
 * and tells Unity and other SDK parts about them. setAbData must run before processParameters or
 * reprocessDelayedQueue, because abData is lateinit. processParameters resolves each Param against
 * its Experiment, blank flow and positive flow, writes results into parameterMap, keeps TagStore
 * and the dyeing tag set in step, retries the delayed queue, then saves everything to SP.
 * Completion is stored as an SP flag and sends an AB snapshot callback, whose generation counter
 * and first-load flag live in memory only.
 */
package com.game.sdk.abmodule.processor

import android.app.Application

import app.abtest.AbData
import app.abtest.AbResultData

import analytics2.AbConfigCallback

import com.game.opsdk.core.abtest.model.ConditionX
import com.game.opsdk.core.abtest.model.Experiment
import com.game.opsdk.core.abtest.model.Param
import com.game.opsdk.core.abtest.validator.ExperimentConditionValidator
import com.game.opsdk.core.api.AppHarbrInitializerRegistry
import com.game.opsdk.core.bootstrap.SdkReadiness
import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.core.contract.AbParameterSnapshotRegistry
import com.game.opsdk.core.contract.AbSnapshotRegistry
import com.game.opsdk.utils.CompressionUtil
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil

import com.game.sdk.abmodule.manager.AbFlowModel

import kotlin.jvm.internal.Ref

/**
 * Building an instance restores the parameter cache and dyeing tags from SP at once, so getters
 * can answer before any new config has been processed.
 */
class AbParameterProcessor(private val application: Application) {

    /** AB 快照代数 */
    @Volatile
    private var generation: Int = 0

    /** 是否已发送过首次配置加载成功回调 */
    @Volatile
    private var configLoaded: Boolean = false

    // ==================== 依赖 ====================
    
    /** 实验管理器 */
    private val experimentManager = AbFlowModel()
    
    /** 条件验证器（用于版本比较） */
    private val conditionValidator = ExperimentConditionValidator(application)
    
    /** 参数分配器（分组逻辑） */
    private val parameterAssigner = AbParamResolver(experimentManager, conditionValidator)
    
    /** 标签存储管理器 */
    private val tagStore = TagStore.getInstance()
    
    // ==================== 状态 ====================
    
    /** 解析后的数据（用于查找实验关系） */
    private lateinit var abData: AbData
    
    /** 参数Map：key -> 参数值 */
    private val parameterMap = mutableMapOf<String, AbResultData>()
    /**
     * Keys of experiments whose isPreTint is 1; registerPreTint checks parameter keys against this
     * set, since findExperiment matches an experiment to a parameter by the same key.
     */
    private var preTintParamKeys: Set<String> = emptySet()
    
    /** SP存储（用于保存数据） */
    private val prefs = OpSPUtils.getInstance()

    /** 染色 tag 集合：存储需要上报的 tag（持久化到 SP） */
    private val dyeingTags = mutableSetOf<String>()

    /**
     * Runs after the property initializers above, so prefs, tagStore and the collections already
     * exist. Parameters load first so that loadDyeingTags can filter against the restored
     * parameterMap.
     */
    init {
        loadParameterCache()
        loadDyeingTags()
    }

    // ==================== setter ====================

    /**
     * 设置解析后的数据
     */
    fun setAbData(abData: AbData) {
        this.abData = abData
        // Rebuilt on each call, so pre-tint keys from an earlier config do not carry over.
        preTintParamKeys = abData.experiment
            .asSequence()
            .filter { it.isPreTint == 1 }
            .map { it.key }
            .toSet()
        // 同步流量百分比到实验管理器
        experimentManager.setFlowPercents(abData.blankFlow, abData.positiveFlow)
        parameterAssigner.setAbData(abData)
    }
    
    /**
     * 清空参数Map
     */
    fun clearParameters() {
        // Clears only memory and the dyeing tags; the SP parameter cache stays as it is until the
        // next save writes over it.
        parameterMap.clear()
        clearDyeingTags()  // 同步清空 dyeingTags
        OpLogUtil.d("ABModelTest", "已清空参数 Map")
    }

    fun getExperimentManager(): AbFlowModel = experimentManager


    // ==================== 分组工具 ====================

    /**
     * 根据参数查找对应的实验关系
     * 通过 key 去 experimentList 中查找
     */
    private fun findExperiment(param: Param): Experiment? {
        // The first experiment whose key equals the parameter key wins; null sends the caller to
        // the parameter's own strategy.
        return abData.experiment.find { it.key == param.key }
    }

    /**
     * 获取参数的默认值（如果没有实验，使用参数自身的默认值）
     */
    private fun defaultResult(param: Param): AbResultData =
        parameterAssigner.resolveStrategyParam(param)

    /** 如果同一实验生命周期内应继续使用旧组，则返回旧组结果，否则返回 null。 */
    private fun keepExistingGroup(
        param: Param,
        experiment: Experiment,
        oldValue: AbResultData?,
    ): AbResultData? {
        // A kept group needs the same expId and no earlier exit. Any other old value returns null,
        // so the caller goes on to normal assignment.
        if (oldValue == null || oldValue.expIdText != experiment.expId) return null
        if (oldValue.groupExited) return null
        // A blank old tag means no group was recorded, for example from positive-flow or default
        // results, so there is nothing to keep.
        val oldTag = oldValue.tagText?.takeIf { it.isNotBlank() } ?: return null
        val tagItem = experiment.tag.find { it.tag == oldTag }
        // The old tag no longer exists in the experiment. The result uses the strategy value and
        // is marked exited with the expId kept, so later passes take the exited branch and never
        // regroup.
        if (tagItem == null) {
            return exitExperimentGroup(
                parameterAssigner.resolveStrategyParam(param),
                experiment.expId,
                oldTag,
                "旧实验组 tag 已关闭/删除",
            )
        }
        OpLogUtil.d("ABModelTest", "同一实验生命周期保持原组: expId=${experiment.expId}, tag=$oldTag")
        // Registers the kept tag in TagStore again before returning a fresh result built from the
        // tag's current value.
        tagStore.addTag(oldTag)
        return AbResultData(param.key, tagItem.value, oldTag, experiment.version, param.version, experiment.expId, groupExited = false)
    }

    /**
     * 记录实验组退出：清空 tag 并标记为已退组
     * expId 为空白时直接返回 base
     */
    private fun exitExperimentGroup(
        base: AbResultData = AbResultData(),
        expId: String,
        tag: String?,
        reason: String,
    ): AbResultData {
        // With a blank expId the exit cannot be tied to an experiment, so base comes back
        // unchanged and not marked exited.
        if (expId.isBlank()) return base
        OpLogUtil.d(
            "ABModelTest",
            "记录实验组退出: expId=$expId, tag=${tag?.trim().orEmpty()}, reason=$reason",
        )
        // Clearing the tag stops the result from being dyed or counted. groupExited with expIdText
        // lets later passes spot this experiment.
        return base.copy(tagText = "", expIdText = expId, groupExited = true)
    }

    /**
     * 释放旧普通组 tag（如果 TagStore 中不再被其他参数引用，则实际移除）
     * @return true 表示 dyeingTags 发生变化
     */
    private fun releaseDyeingTag(removed: AbResultData): Boolean {
        // Tags are trimmed before use; an empty tag leaves both stores as they are and returns
        // false.
        val tag = removed.tagText?.trim().orEmpty()
        if (tag.isEmpty()) return false
        tagStore.removeTag(tag)
        // The return value tells the caller whether the dyeing set must be saved again.
        return dyeingTags.remove(tag)
    }

    // ==================== 核心处理 ====================

    /**
     * 判断版本号是否未变化
     * 旧版本号为空、0 或 -1 时视为已变化，否则交由参数分配器比较。
     */
    private fun isVersionUnchanged(
        newVersion: Int,
        oldVersion: Int?,
    ): Boolean = oldVersion != null && oldVersion != 0 && oldVersion != -1 &&
        parameterAssigner.isVersionUnchanged(newVersion, oldVersion)

    /**
     * A match needs both the same expId and an unchanged experiment version; a new version of the
     * same experiment counts as a mismatch.
     */
    private fun matchesExperiment(
        experiment: Experiment,
        oldValue: AbResultData,
    ): Boolean =
        experiment.expId == oldValue.expIdText &&
            isVersionUnchanged(experiment.version, oldValue.versionText)

    /**
     * 处理参数分配逻辑
     * 逻辑：不存在对应实验则走参数默认策略，存在则按空白流量决定组别策略或实验分组
     */
    private fun resolveParameter(param: Param, old: AbResultData?): AbResultData {
        OpLogUtil.w("ABModelTest", "=================处理参数: paramId=${param.id}, paramKey=${param.key}========================")
        // A blank appVersion means no minimum. When the condition check fails, the result has a
        // null value and an empty tag, and a restore from cache drops such entries.
        val appVersion = param.appVersion?.takeIf { it.isNotBlank() }
        if (appVersion != null && !conditionValidator.validateCondition(ConditionX("app_version", 1, appVersion))) {
            OpLogUtil.d("ABModelTest", "参数的最小应用版本不符合: required>=$appVersion")
            return AbResultData(param.key, null, "")
        }
        // In blank flow no tag is ever set. The old result is reused only while the parameter
        // version is unchanged; otherwise the default value is returned with the new
        // paramVersionText.
        if (experimentManager.isBlankFlow()) {
            OpLogUtil.d("ABModelTest", "属于空白流量，直接返回参数的默认值: paramId=${param.id}, defaultValue=${param.defaultValue}")
            if (old != null && isVersionUnchanged(param.version, old.paramVersionText)) {
                return old
            }
            return AbResultData(param.key, param.defaultValue, "", paramVersionText = param.version)
        }
        return resolveCommonParameter(param, old)
    }

    private fun resolveCommonParameter(param: Param, old: AbResultData?): AbResultData {
        OpLogUtil.d("ABModelTest", "开始查找实验是否存在")
        // Everything below depends on whether an experiment with the parameter's key exists.
        val experiment = findExperiment(param)
                        if (experiment == null) {
                            OpLogUtil.d("ABModelTest", "不存在对应实验，直接去参数的策略里面找，满足条件的value")
                            return defaultResult(param)
                        } else if (old?.expIdText == experiment.expId && old.groupExited) {
                            OpLogUtil.d("ABModelTest", "实验 ${experiment.expId} 已退组，不再进入其他组")
                            return parameterAssigner.resolveStrategyParam(param).copy(
                                expIdText = old.expIdText,
                                groupExited = true
                            )
                        } else {
                            // Tried before the version check, so a player in a live group stays in
                            // it even after the experiment version changes.
                            val keptOld = keepExistingGroup(param, experiment, old)
                            if (keptOld != null) return keptOld
                            // 有新对应的 experiment ，或者 experimentId 不同或 version 不同
                            if (old == null || !matchesExperiment(experiment, old)
                            ) {
                                // 判断是否属于正向流量

                                if (experimentManager.isPositiveFlow()) {
                                    OpLogUtil.d("ABModelTest", "属于正向流量，使用对照组值，不记录 Tag: paramId=${param.id}")
                                    return resolveExperimentValue(param, experiment, old)
                                } else {
                                    OpLogUtil.d("ABModelTest", "-----------> 实验存在，开始处理分组-------------------")
                                    // The resolver returns the grouped result and a flag saying
                                    // whether a missing value should wait for later data rather
                                    // than fall back.
                                    val (result, shouldAddToDelayedQueue) = parameterAssigner.resolveExperimentParam(
                                        param,
                                        experiment,
                                    )
                                    if (result.valueText != null) {
                                        OpLogUtil.d(
                                            "ABModelTest",
                                            "有实验数据，参数处理成功: paramKey=${param.key}, value=${result}.value",
                                        )
                                        return result
                                    } else {
                                        // A result with a null value is written to parameterMap
                                        // for now; processDelayedQueue later retries whatever
                                        // DelayedParamQueue holds.
                                        if (shouldAddToDelayedQueue) {
                                            OpLogUtil.d("ABModelTest", "实验没有满足的value， paramKey=${param.key}，添加到延迟处理队列")
                                            return AbResultData(param.key, null, "")
                                        } else {
                                            OpLogUtil.d("ABModelTest", "实验中没有满足的value， paramKey=${param.key}，开始从参数中取值")
                                            return defaultResult(param)
                                        }
                                    }
                                }
                            }
                            // Reached only when old matches the experiment, so the cached result
                            // is kept as it is.
                            return old ?: AbResultData()
                        }
                    }

    /**
     * 解析实验参数值
     */
    private fun resolveExperimentValue(
        param: Param,
        experiment: Experiment,
        existing: AbResultData?,
    ): AbResultData {
        // Only the first element of the resolver's pair is used as the value.
        val value = parameterAssigner.findComparisonTag(experiment.tag).first
        if (value != null) {
            OpLogUtil.d("ABModelTest", "参数处理成功: paramKey=${param.key}, value=$value")
            // The tag is empty on purpose, so no dyeing happens, while expIdText still records
            // which experiment supplied the value.
            return AbResultData(
                param.key,
                value,
                "",
                experiment.version,
                expIdText = experiment.expId,
            )
        }
        OpLogUtil.d("ABModelTest", "没有相关的对照组，使用默认值， paramKey=${param.key}， value=${param.defaultValue}")
        return defaultResult(param)
    }

    /**
     * 处理所有参数，重新分配组别并更新 tag 计数
     *
     * 逻辑：
     * 1. 根据版本号判断是否需要处理
     * 2. 版本号有变化时，走分组逻辑
     * 3. 版本号无变化时，保持原值不变
     */
     fun processParameters(): Map<String, AbResultData> {
        // Order matters: resolve and apply every parameter, drop removed keys, sync tags, publish
        // AppHarbr settings, retry delayed items (which may mark completion and notify Unity), and
        // only then save the cache.
        OpLogUtil.d("ABModelTest", "开始处理参数: " + "参数数量=${abData.params.size}, ")
        
        var dyeingTagsChanged = false
        
        // 遍历所有参数，决定是否需要处理
        abData.params.forEach { param ->
            val old = parameterMap[param.key]
            // The old value is read before applyParameterResult writes over it, so tag changes can
            // be worked out.
            val result = resolveParameter(param, old)
            if (applyParameterResult(param.key, old, result)) {
                dyeingTagsChanged = true
            }
        }
        // The call sits on the left of the OR so it runs even when the flag is already true.
        dyeingTagsChanged = removeObsoleteParameters() || dyeingTagsChanged
        OpLogUtil.d("ABModelTest", "参数处理完成: 结果数量=${parameterMap.size}")
        // Saves the dyeing tags only if they changed, but always pushes the full TagStore string.
        syncDyeingState(dyeingTagsChanged)
        
        // 初始化 AppHarbr
        initAppHarbr()

        // Completion and the Unity notice happen here, before saveParameterCache, so SP may still
        // hold the previous results when Unity is told.
        processDelayedQueue()
        
        // 保存到SP（缓存）
        saveParameterCache()

        OpLogUtil.d("ABModelTest", "参数处理结果: $parameterMap")
        // A copy is returned, so callers cannot change the internal map.
        return parameterMap.toMap()
    }

    /**
     * 加载缓存的参数处理结果
     */
    fun loadParameterCache() {
        // The cache string may be compressed or plain JSON; both are accepted.
        try {
            // 读取缓存数据
            var dataStr = prefs.getString("lantavia_ab_parameter_result_cache")

            if (dataStr.isNullOrEmpty()) {
                OpLogUtil.d("ABModelTest", "没有缓存的参数结果数据")
                return
            }

            // 检查是否是压缩数据
            if (CompressionUtil.isCompressed(dataStr)) {
                OpLogUtil.d("ABModelTest", "检测到压缩数据，开始解压")
                val decompressed = CompressionUtil.decompress(dataStr)
                if (decompressed != null) {
                    dataStr = decompressed
                }
            } else {
                OpLogUtil.d("ABModelTest", "检测到未压缩数据，直接使用")
            }

            if (dataStr.isNullOrEmpty()) {
                OpLogUtil.w("ABModelTest", "解压后的数据为空")
                return
            }

            // 解析 JSON
            val cachedResults = GsonUtil.gson.fromJson(dataStr, Array<AbResultData>::class.java)?.toList().orEmpty()

            if (cachedResults.isEmpty()) {
                OpLogUtil.d("ABModelTest", "缓存的参数结果数据为空")
                return
            }

            cachedResults.forEach { result ->
                if (result.keyText.length > 0 && result.valueText != null) {
                    // Exited entries may still carry a tag from before; it is removed from
                    // TagStore and cleared, so it is neither counted nor dyed.
                    val normalizedResult = if (result.groupExited) {
                        result.tagText
                            ?.trim()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { tag ->
                                OpLogUtil.d(
                                    "ABModelTest",
                                    "缓存参数已退组，恢复时清理残留 tag: key=${result.keyText}, expId=${result.expIdText}, tag=$tag",
                                )
                                tagStore.removeTag(tag)
                            }
                        result.copy(tagText = "")
                    } else {
                        result
                    }
                    // 恢复到 parameterMap
                    parameterMap[normalizedResult.keyText] = normalizedResult
                    OpLogUtil.d("ABModelTest", "从缓存加载参数: key=${normalizedResult.keyText}, value=$normalizedResult")

                    // 恢复 tag 计数
                    if (!normalizedResult.groupExited && !normalizedResult.tagText.isNullOrEmpty()) {
                        // Only live, tagged entries are added back to TagStore, in step with how
                        // processing adds and releases tags.
                        tagStore.addTag(normalizedResult.tagText)
                    }
                }
            }

            // Pushes the restored tag set and AppHarbr settings so they are in effect before a new
            // config arrives.
            AbParameterBridge.syncAbtestAllTag(tagStore.getTagsAsString())
            initAppHarbr()

            OpLogUtil.d("ABModelTest", "解析缓存参数完成: 数量=${parameterMap.size}")
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "解析缓存参数失败", e)
        }
    }

    /**
     * 重新处理延迟处理队列（归因数据到达后调用）
     */
    fun reprocessDelayedQueue() {
        OpLogUtil.d("ABModelTest", "重新处理延迟队列（归因数据已到达）")
        // Without setAbData there is nothing to resolve against, so the call does nothing.
        if (!::abData.isInitialized) {
            OpLogUtil.w("ABModelTest", "abData 未初始化，无法重新处理延迟队列")
            return
        }
        // 队列已空：若尚未标记完成，则补偿标记为完成
        if (DelayedParamQueue.getInstance().size() <= 0) {
            if (!isProcessingCompleted()) {
                OpLogUtil.d("ABModelTest", "延迟队列为空，首次标记处理完成")
                markProcessingCompleted()
            } else {
                OpLogUtil.d("ABModelTest", "延迟队列为空且已处理完成，归因到达无需重复通知 Unity")
            }
            return
        }
        // 队列非空，尝试重新处理
        processDelayedQueue()
        saveParameterCache()
    }

    /**
     * 初始化 AppHarbr 广告模块
     * 
     * 从 parameterMap 中获取动态配置的 API Key 进行初始化。
     */
    fun initAppHarbr() {
        // A missing key or null value becomes "", which counts as not configured.
        val apiKey = getParameterValue("appharbr_apikey")?.toString().orEmpty()
        // Both values are published even when empty, so the registry always reflects the current
        // parameters.
        AbParameterSnapshotRegistry.publishString("appharbr_apikey", apiKey)
        OpLogUtil.d("appharbr_apikey set: ${apiKey.isNotEmpty()}")
        val volume = getParameterValue("appharbr_voice_switch")?.toString().orEmpty()
        AbParameterSnapshotRegistry.publishString("appharbr_voice_switch", volume)
        // Initialization is tried on every call that has a key, from both cache load and
        // processing; failures are logged, not thrown.
        if (apiKey.isNotEmpty()) {
            try {
                AppHarbrInitializerRegistry.initialize(application, apiKey, volume)
                OpLogUtil.d("ABModelTest", "已通过注册表触发 AppHarbr 初始化")
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "触发 AppHarbr 初始化失败", e)
            }
        } else {
            OpLogUtil.d("ABModelTest", "AppHarbr Key 为空，跳过初始化")
        }
    }

    /**
     * Returns whether a value was obtained; ref collects across all items whether the dyeing set
     * changed.
     */
    private fun processDelayedItem(ref: Ref.BooleanRef, param: Param, experiment: Experiment?): Boolean {
        val old = parameterMap[param.key]
        // With an experiment the full resolution runs again; without one only the strategy value
        // is used.
        val result = experiment?.let { resolveParameter(param, old) }
            ?: run {
                OpLogUtil.d("ABModelTest", "没有对应的实验，使用默认值")
                parameterAssigner.resolveStrategyParam(param)
            }
        val v = result.valueText
        return if (v != null) {
            // applyParameterResult sits on the left of the OR so every resolved item is applied,
            // even after an earlier item changed the flag.
            ref.element = applyParameterResult(param.key, old, result) || ref.element
            true
        } else {
            // A still-null value is not applied, so parameterMap keeps its earlier entry for this
            // key.
            false
        }
    }

    private fun processDelayedQueue() {
        val delayedQueue = DelayedParamQueue.getInstance()
        val queueSize = delayedQueue.size()
        if (queueSize > 0) {
            OpLogUtil.d("ABModelTest", "处理延迟处理队列: 队列大小=$queueSize")
            val dyeingTagsChanged = Ref.BooleanRef()
            delayedQueue.processQueue { param, experiment ->
                processDelayedItem(dyeingTagsChanged, param, experiment)
            }
            syncDyeingState(dyeingTagsChanged.element)
            // The size is read again after processing; completion is marked only when every item
            // resolved. Otherwise it waits for reprocessDelayedQueue.
            if (DelayedParamQueue.getInstance().size() == 0) {
                markProcessingCompleted()
            }
        } else {
            // With an empty queue, completion is marked and Unity notified straight away.
            markProcessingCompleted()
        }
    }

    private fun removeObsoleteParameters(): Boolean {
        if (!::abData.isInitialized) return false
        val newParamKeys = abData.params.map { it.key }.toSet()
        // Set difference example: map keys {a,b,c} and config keys {a,b} give {c}, which is
        // removed with its tag.
        val obsoleteKeys = parameterMap.keys - newParamKeys
        if (obsoleteKeys.isEmpty()) return false
        var dyeingTagsChanged = false
        obsoleteKeys.forEach { key ->
            parameterMap.remove(key)?.let { removed ->
                OpLogUtil.d("ABModelTest", "配置已移除参数，清理缓存: key=$key")
                if (releaseDyeingTag(removed)) {
                    dyeingTagsChanged = true
                }
            }
        }
        return dyeingTagsChanged
    }

    /** 标记参数处理完成（主参数 + 延迟队列均已清空），并持久化到 SP。处理完成后立即通知 Unity，无需等待 cache。 */
    private fun markProcessingCompleted() {
        // Stored in SP, so it survives restarts until markUnprocessed clears it.
        prefs.putBoolean("lantavia_ab_parameter_processing_completed", true)
        OpLogUtil.d("ABModelTest", "参数处理完成（主参数 + 延迟队列已清空）")
        notifyUnityAbSnapshot()
    }

    private fun notifyUnityAbSnapshot() {
        // Increments before reading, so the first snapshot after a reset reports generation 1.
        generation++
        val currentGeneration = generation
        // The stable flag is read once and the same value goes to the callback, SdkReadiness and
        // the registry.
        val stable = SdkReadiness.isAttributionStableForAb()
        val data = mapOf(
            "generation" to currentGeneration,
            "stable" to stable,
            "complete" to true,
            "attributionLive" to SdkReadiness.attributionLive,
            "attributionStableFallback" to SdkReadiness.attributionStableFallback
        )
        // Only the first notification of this instance is reported as the initial load.
        val callbackType = if (!configLoaded) {
            configLoaded = true
            AbConfigCallback.CallbackType.AB_CONFIG_SUCCESS_LOADED
        } else {
            AbConfigCallback.CallbackType.AB_DATA_UPDATED
        }
        // If sendCallback throws, SdkReadiness and the registry are not updated, though the
        // generation has already gone up.
        try {
            AbConfigCallback.sendCallback(callbackType, data)
            SdkReadiness.updateAbSnapshot(
                generation = currentGeneration,
                stable = stable,
                complete = true
            )
            // The registered supplier captures this generation and stable value, so it keeps
            // returning them until the next notification registers again.
            AbSnapshotRegistry.register {
                AbSnapshotRegistry.Snapshot(
                    generation = currentGeneration,
                    stable = stable,
                    complete = true
                )
            }
            OpLogUtil.d("ABModelTest", "已通知 Unity AB 快照: method=${callbackType.eventName}, " +
                "generation=$currentGeneration, stable=$stable")
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "通知 Unity AB 快照失败", e)
        }
    }

    /**
     * Unregisters the snapshot so nothing is reported until a new notification registers one.
     */
    private fun resetGeneration() {
        generation = 0
        AbSnapshotRegistry.unregister()
    }

    /** 检查参数处理是否已完成 */
    fun isProcessingCompleted(): Boolean {
        return prefs.getBoolean("lantavia_ab_parameter_processing_completed", false)
    }

    /**
     * 标记参数需要重新处理
     * @param forceReprocess 为 false 时同时重置快照代数
     *
     * 设置 processing_completed 为 false
     */
    fun markUnprocessed(forceReprocess: Boolean = false) {
        // Only the SP flag is always cleared. With forceReprocess true the generation keeps
        // counting, so the next snapshot comes after the last one.
        prefs.putBoolean("lantavia_ab_parameter_processing_completed", false)
        if (!forceReprocess) {
            resetGeneration()
            OpLogUtil.d("ABModelTest", "参数处理完成状态已重置，Unity 就绪通知可再次发送")
        }
        OpLogUtil.d("ABModelTest", "参数处理完成状态已重置")
    }

    /**
     * 主动通知 Unity 最新 AB 快照
     */
    fun notifyUnity() {
        notifyUnityAbSnapshot()
    }

    /**
     * 获取参数值（直接返回值）
     */
    fun getParameterValue(paramKey: String): Any? = parameterMap[paramKey]?.valueText

    /**
     * 获取参数结果（包含value和version）
     */
    fun getParameter(paramKey: String): AbResultData? = parameterMap[paramKey]

    /**
     * 获取所有参数
     */
    fun getParameterMap(): Map<String, AbResultData> = parameterMap.toMap()

    /**
     * 手动设置参数值（本地覆盖）
     */
    fun setParameterValue(key: String, value: Any) {
        // Only keys already resolved can be set; tag, version, expId and exit flag carry over, and
        // the change is saved to the SP cache at once.
        val existing = parameterMap[key]
        if (existing == null) {
            OpLogUtil.d("ABModelTest", "修改的参数${key}不存在 ")
            return
        }
        parameterMap[key] = AbResultData(
            keyText = key,
            valueText = value,
            tagText = existing.tagText,
            versionText = existing.versionText,
            expIdText = existing.expIdText,
            groupExited = existing.groupExited,
        )
        OpLogUtil.d("ABModelTest", "设置参数值: key=$key, value=$value")
        saveParameterCache()
    }

    // ==================== 染色 tag 管理 ====================

    /**
     * 获取染色 tag 集合
     */
    fun getDyeingTags(): Set<String> = dyeingTags.toSet()

    // ==================== Unity 集成 ====================
    
    /**
     * 将染色 tag 集合同步到 Unity（使用 | 分割）
     */
    private fun syncDyeingTags() {
        // Sent as a single string joined with "|"; an empty set sends "".
        val tagString = dyeingTags.joinToString("|")
        OpLogUtil.d("ABModelTest", "当前染色 tag 集合: $tagString")

        AbParameterBridge.syncAbTestGroup(tagString)
    }

    /**
     * 将参数对应的 tag 加入染色集合
     * @param key 参数key，用于获取参数的对应标签
     */
    fun dyeParameter(key: String) {
        // Dyeing applies only to live, tagged parameters; exited or untagged ones are ignored.
        val result = parameterMap[key]
        if (result == null) {
            OpLogUtil.d("ABModelTest", "参数${key}不存在,不需要染色")
            return
        }
        if (result.groupExited) {
            OpLogUtil.d("ABModelTest", "参数${key}已退组，不需要染色")
            return
        }
        val tag = result.tagText
        if (tag.isNullOrEmpty()) {
            OpLogUtil.d("ABModelTest", "参数${key}的 tag 为空，不需要染色")
            return
        }
        // Saving and syncing happen only when the tag is new, so repeated calls for the same tag
        // cost nothing.
        val added = dyeingTags.add(tag)
        if (added) {
            OpLogUtil.d("ABModelTest", "参数${key}的 tag 已添加到染色集合: $tag")
            saveDyeingTags()
        } else {
            OpLogUtil.d("ABModelTest", "参数${key}的 tag 已存在于染色集合中: $tag")
        }
    }
    
    // ==================== 集合管理（SP持久化） ====================

    /**
     * 将染色 tag 集合保存到 SP（持久化）
     */
    private fun saveDyeingTags() {
        try {
            // Syncs to Unity before persisting, so Unity gets the set even if saving fails.
            syncDyeingTags()
            // An empty set is stored as "", which loadDyeingTags treats as no data.
            if (dyeingTags.isEmpty()) {
                OpLogUtil.d("ABModelTest", "染色 tag 集合为空，清空缓存")
                prefs.putString("lantavia_ab_dyeing_tags", "")
                return
            }

            val json = GsonUtil.gson.toJson(dyeingTags.toList())
            OpLogUtil.d("ABModelTest", "保存染色 tag 集合: 数量=${dyeingTags.size}, tags=$dyeingTags， 数据：$json")

            // 压缩存储
            val compressed = CompressionUtil.compress(json)
            if (compressed != null) {
                prefs.putString("lantavia_ab_dyeing_tags", compressed)
                OpLogUtil.d("ABModelTest", "染色 tag 集合已压缩并存储到缓存: 数量=${dyeingTags.size}")
            } else {
                // 压缩失败，降级为直接存储
                OpLogUtil.w("ABModelTest", "染色 tag 集合压缩失败，存储原始数据")
                prefs.putString("lantavia_ab_dyeing_tags", json)
            }
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "保存染色 tag 集合到缓存失败", e)
        }
    }

    /**
     * 从 SP 加载染色 tag 集合（恢复持久化数据）
     */
    private fun loadDyeingTags() {
        try {
            var dataStr = prefs.getString("lantavia_ab_dyeing_tags")

            if (dataStr.isNullOrEmpty()) {
                OpLogUtil.d("ABModelTest", "没有缓存的染色 tag 数据")
                return
            }

            // 检查是否是压缩数据
            if (CompressionUtil.isCompressed(dataStr)) {
                OpLogUtil.d("ABModelTest", "检测到压缩的染色 tag 数据，开始解压")
                val decompressed = CompressionUtil.decompress(dataStr)
                if (decompressed != null) {
                    dataStr = decompressed
                }
            } else {
                OpLogUtil.d("ABModelTest", "检测到未压缩的染色 tag 数据，直接使用")
            }

            if (dataStr.isNullOrEmpty()) {
                OpLogUtil.w("ABModelTest", "解压后的染色 tag 数据为空")
                return
            }

            // 仅保留仍被未退组参数使用的 tag
            val list = GsonUtil.gson.fromJson(dataStr, Array<String>::class.java)?.toList().orEmpty()
                .filter { !isTagAvailable(it) }

            dyeingTags.clear()
            dyeingTags.addAll(list)

            OpLogUtil.d("ABModelTest", "从 SP 恢复染色 tag 集合: 数量=${dyeingTags.size}, tags=$dyeingTags")
            // Unity gets the restored set straight away, even though it is not written back to SP
            // here.
            syncDyeingTags()
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "从 SP 加载染色 tag 集合失败", e)
        }
    }

    /**
     * tag 未被任何未退组参数占用时返回 true；空 tag 返回 false
     */
    private fun isTagAvailable(tag: String): Boolean {
        // Compares trimmed text; for example a stored " A " matches a parameter tag "A".
        val trimmed = tag.trim()
        if (trimmed.isEmpty()) return false
        return parameterMap.values.none { !it.groupExited && it.tagText?.trim() == trimmed }
    }

    /**
     * 清空染色 tag 集合（包括 SP 持久化数据）
     */
    fun clearDyeingTags() {
        // Clears memory and SP but sends nothing to Unity; the next syncDyeingTags call sends the
        // empty set.
        dyeingTags.clear()
        prefs.remove("lantavia_ab_dyeing_tags")
        OpLogUtil.d("ABModelTest", "已清除所有染色 tag")
    }

    /**
     * 应用解析结果并同步 tag 计数
     * @return 染色 tag 集合是否发生变化（需要保存到 SP）
     */
    private fun applyParameterResult(
        key: String,
        old: AbResultData?,
        result: AbResultData,
    ): Boolean {
        // The map is always updated; pre-tint registration runs even if the result is unchanged,
        // so a pre-tint tag is added to the dyeing set after a restore.
        parameterMap[key] = result
        val dyeingTagsChanged = registerPreTint(key, result)
        return if (result != old) {
            OpLogUtil.d("ABModelTest", "处理参数结果（更新 parameterMap 并同步 tag 清理）")
            // Example: old tag "g1", new tag "g2": "g1" is removed from TagStore and from the
            // dyeing set, and true is returned if it was dyed.
            releaseChangedTag(old, result) || dyeingTagsChanged
        } else {
            OpLogUtil.d("ABModelTest", "没有发生变化，不处理")
            dyeingTagsChanged
        }
    }

    /**
     * 注册预染色 tag：当参数所属实验标记为预染色（isPreTint == 1）时，参数解析完成后立即将
     * tag 写入 dyeingTags。
     *
     * @return 染色集合是否发生变化（需要持久化到 SP）
     */
    private fun registerPreTint(key: String, result: AbResultData): Boolean {
        // Exited or untagged results are never pre-tinted.
        if (result.groupExited) return false
        val tag = result.tagText?.trim().orEmpty()
        if (tag.isEmpty()) return false
        // The add happens only for pre-tint keys, because the && skips it for all others.
        if (preTintParamKeys.contains(key) && dyeingTags.add(tag)) {
            OpLogUtil.d("ABModelTest", "预染色: paramKey=$key, tag=$tag")
            return true
        }
        return false
    }

    /** 参数分组从旧 tag 切换到新 tag 时，释放旧 tag。 */
    private fun releaseChangedTag(old: AbResultData?, result: AbResultData): Boolean {
        val oldTag = old?.tagText?.trim().orEmpty()
        val newTag = result.tagText?.trim().orEmpty()
        // With no old tag, or the same trimmed tag, nothing is released.
        if (oldTag.isEmpty() || oldTag == newTag) return false
        tagStore.removeTag(oldTag)
        return dyeingTags.remove(oldTag).also { removed ->
            if (removed) {
                OpLogUtil.d("ABModelTest", "参数 ${result.keyText} tag 变更 ($oldTag -> $newTag)，已从染色集合中移除旧 tag")
            }
        }
    }

    private fun syncDyeingState(dyeingTagsChanged: Boolean) {
        if (dyeingTagsChanged) {
            saveDyeingTags()
        }
        // TagStore is pushed even when the dyeing set did not change, because assignments may have
        // changed the overall tags.
        val tagString = tagStore.getTagsAsString()
        AbParameterBridge.syncAbtestAllTag(tagString)
    }

    /**
     * 保存参数处理结果到SP（缓存）
     */
    private fun saveParameterCache() {
        try {
            // Every entry is saved, including null-valued ones, which loadParameterCache later
            // skips.
            val list = parameterMap.values.toList()
            val json = GsonUtil.gson.toJson(list)
            
            // 压缩存储
            val compressed = CompressionUtil.compress(json)
            if (compressed != null) {
                prefs.putString("lantavia_ab_parameter_result_cache", compressed)
                OpLogUtil.d("ABModelTest", "参数处理结果已压缩并存储到缓存: 数量=${list.size}")
            } else {
                // 压缩失败，降级为直接存储
                OpLogUtil.w("ABModelTest", "压缩失败，存储原始数据")
                prefs.putString("lantavia_ab_parameter_result_cache", json)
            }
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "保存参数处理结果到缓存失败", e)
        }
    }
}
