/*
 * Assigns this install to one of 1000 buckets (0–999) and sorts that bucket into test, positive or
 * blank traffic by two configured percentages. The bucket id is resolved once, then cached in
 * memory and in shared preferences. Each time it is resolved from preferences or freshly computed,
 * it is pushed to AbParameterBridge. The two range boundaries are lazily computed from the
 * percentages and then fixed. The `is*Flow` checks, `getFlowType`, `toMap` and
 * `printFlowDistribution` all compare the bucket id against those boundaries.
 */
package com.game.sdk.abmodule.manager

import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil

class AbFlowModel {
    /**
     * Whole-number percentages of the 1000 buckets; a null value is read as 0 by the private
     * getters.
     */
    private var blankFlowPercent: Int? = null
    private var positiveFlowPercent: Int? = null
    private var overrideGroupId: Int? = null

    /**
     * Computed on first read and cached for the life of the instance, so the boundary reflects
     * whatever percentages were set at that moment.
     */
    private val blankFlowStartLazy = lazy { computeBlankFlowStart(this) }

    private val positiveFlowStartLazy = lazy { computePositiveFlowStart(this) }

    private fun getBlankFlowPercent(): Int {
        return blankFlowPercent ?: 0
    }

    private fun getPositiveFlowPercent(): Int {
        return positiveFlowPercent ?: 0
    }

    /**
     * Must run before the first call that reads a boundary (any `is*Flow`, `getFlowType`, `toMap`
     * or print). Later calls change the reported percentages but not the cached boundaries. With
     * both left null, both starts are 1000, so every bucket counts as test traffic.
     */
    fun setFlowPercents(blank: Int?, positive: Int?) {
        this.blankFlowPercent = blank
        this.positiveFlowPercent = positive
    }

    fun getBlankFlowStart(): Int {
        return  blankFlowStartLazy.value
    }

    fun getAbGroupId(): Int {
        return resolveAbGroupId()
    }

    /**
     * Each flag getter resolves the group id and logs again. If positiveFlowStart is 0, the test
     * range string reads "0--1".
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "abGroupId" to getAbGroupId(),
            "blankFlowPercent" to getBlankFlowPercent(),
            "positiveFlowPercent" to getPositiveFlowPercent(),
            "blankFlowStart" to getBlankFlowStart(),
            "positiveFlowStart" to getPositiveFlowStart(),
            "isTestFlow" to isTestFlow(),
            "isPositiveFlow" to isPositiveFlow(),
            "isBlankFlow" to isBlankFlow(),
            "isRemainingFlow" to isRemainingFlow(),
            "flowType" to getFlowType(),
            "testFlowRange" to "0-${getPositiveFlowStart() - 1}",
            "positiveFlowRange" to "${getPositiveFlowStart()}-${getBlankFlowStart() - 1}",
            "blankFlowRange" to "${getBlankFlowStart()}-999"
        )
    }

    /**
     * Checks run in range order test, positive, blank. The last branch is reached only when the id
     * falls in none of them, e.g. a stored id of 1000 or more.
     */
    fun getFlowType(): String {
        return when {
            isTestFlow() -> "测试流量"
            isPositiveFlow() -> "正向流量"
            isBlankFlow() -> "空白流量"
            else -> "未知流量"
        }
    }

    fun getPositiveFlowStart(): Int = positiveFlowStartLazy.value

    fun isBlankFlow(): Boolean {
        val start = getBlankFlowStart()
        val abGroupId = getAbGroupId()
        // Half-open range, so with blankFlowStart 900 buckets 900–999 are blank.
        val result = abGroupId in start until 1000
        OpLogUtil.d(TAG, "判断空白流量: abGroupId=$abGroupId, 范围=[$start, 1000), 结果=$result")
        return result
    }

    fun isPositiveFlow(): Boolean {
        val positiveStart = getPositiveFlowStart()
        val blankStart = getBlankFlowStart()
        val abGroupId = getAbGroupId()
        // With positive 20% and blank 10%, this is [700, 900).
        val result = abGroupId in positiveStart until blankStart
        OpLogUtil.d(TAG, "判断正向流量: abGroupId=$abGroupId, 范围=[$positiveStart, $blankStart), 结果=$result")
        return result
    }

    fun isRemainingFlow(): Boolean {
        // Returns the same answer as the test-flow check.
        return isTestFlow()
    }

    fun isTestFlow(): Boolean {
        val positiveStart = getPositiveFlowStart()
        val abGroupId = getAbGroupId()
        val result = abGroupId in 0 until positiveStart
        OpLogUtil.d(TAG, "判断测试流量: abGroupId=$abGroupId, 范围=[0, $positiveStart), 结果=$result")
        return result
    }

    fun printFlowDistribution() {
        val abGroupId = getAbGroupId()
        
        OpLogUtil.d(TAG, "========== AB 流量分配信息 ==========")
        OpLogUtil.d(TAG, "AB Group ID: $abGroupId")
        OpLogUtil.d(TAG, "空白流量比例: ${getBlankFlowPercent()}%")
        OpLogUtil.d(TAG, "正向流量比例: ${getPositiveFlowPercent()}%")
        OpLogUtil.d(TAG, "blankFlowStart (1000 * (1 - blank_flow%)): ${getBlankFlowStart()}")
        OpLogUtil.d(TAG, "positiveFlowStart (1000 * (1 - blank_flow% - positive_flow%)): ${getPositiveFlowStart()}")
        OpLogUtil.d(TAG, "测试流量范围: 0-${getPositiveFlowStart() - 1} (${getPositiveFlowStart()}个桶, ${100 - getBlankFlowPercent() - getPositiveFlowPercent()}%)")
        OpLogUtil.d(TAG, "正向流量范围: ${getPositiveFlowStart()}-${getBlankFlowStart() - 1} (${getBlankFlowStart() - getPositiveFlowStart()}个桶, ${getPositiveFlowPercent()}%)")
        OpLogUtil.d(TAG, "空白流量范围: ${getBlankFlowStart()}-999 (${1000 - getBlankFlowStart()}个桶, ${getBlankFlowPercent()}%)")
        OpLogUtil.d(TAG, "当前流量类型: ${getFlowType()}")
        OpLogUtil.d(TAG, "=====================================")
    }

    /**
     * Drops the cached id and reloads it only from preferences. If nothing is stored, the cache
     * stays null and the next resolve computes and saves a new id.
     */
    fun refreshAbGroupId() {
        overrideGroupId = null
        val spUtils = OpSPUtils.getInstance()
        // 尝试从本地读取
        val localAbGroupId = spUtils.getInt(AB_GROUP_ID_SP_KEY, -1)
        // -1 is the "not stored" sentinel passed as the default above.
        if (localAbGroupId != -1) {
            overrideGroupId = localAbGroupId
            AbParameterBridge.syncAbtestGroupId(localAbGroupId.toString())
            OpLogUtil.d(TAG, "强制刷新 AB Group ID: $localAbGroupId")
        }
    }

    private fun resolveAbGroupId(): Int {
        // After the first resolve, the cached id is returned without re-reading preferences or
        // re-syncing the bridge.
        overrideGroupId?.let { return it }
        val spUtils = OpSPUtils.getInstance()
        val localAbGroupId = spUtils.getInt(AB_GROUP_ID_SP_KEY, -1)
        if (localAbGroupId != -1) {
            OpLogUtil.d(TAG, "从本地读取 AB Group ID: $localAbGroupId")
            overrideGroupId = localAbGroupId
            AbParameterBridge.syncAbtestGroupId(localAbGroupId.toString())
            return localAbGroupId
        } else {
            val currentUuid = DeviceUtils.getUuid()
            val newAbGroupId = computeAbGroupId(currentUuid)
            // Persisting the id keeps the same bucket across restarts even if the UUID later
            // changes.
            spUtils.putInt(AB_GROUP_ID_SP_KEY, newAbGroupId)
            OpLogUtil.d(TAG, "生成新的 AB Group ID 并保存: $newAbGroupId")
            overrideGroupId = newAbGroupId
            AbParameterBridge.syncAbtestGroupId(newAbGroupId.toString())
            return newAbGroupId
        }
    }

    private fun computeAbGroupId(uuid: String): Int {
        OpLogUtil.d(TAG, "计算 AB Group ID，uuid=$uuid")
        // Masking the sign bit keeps the hash non-negative before the modulo. For example, a hash
        // of -5 becomes 2147483643, which gives bucket 643.
        return (uuid.hashCode() and 0x7FFFFFFF) % 1000
    }

    companion object {
        private const val TAG = "ABModelTest"
        private const val AB_GROUP_ID_SP_KEY = "lantavia_ab_group_id"
        private const val bucketCount = 1000 // ab_group_id取值范围
        private fun computePositiveFlowStart(instance: AbFlowModel): Int {
            // 计算：1000 * (1 - blank_flow_percent% - positive_flow_percent%)
            val blankFlowPercent = instance.getBlankFlowPercent()
            val positivePercent = instance.getPositiveFlowPercent()
            // Integer arithmetic: blank 10 and positive 20 give 1000*70/100 = 700. Percentages
            // summing past 100 give a negative start.
            val positiveFlowStart = (bucketCount * (100 - blankFlowPercent - positivePercent)) / 100
            OpLogUtil.d(TAG, "计算 positiveFlowStart: $bucketCount * (1 - $blankFlowPercent% - $positivePercent%) = $positiveFlowStart")
            return positiveFlowStart
        }

        private fun computeBlankFlowStart(instance: AbFlowModel): Int {
            // 计算：1000 * (1 - blank_flow_percent%)
            val blankFlowPercent = instance.getBlankFlowPercent()
            // Blank 10 gives 1000*90/100 = 900, so the blank range is 900–999.
            val blankFlowStart = (bucketCount * (100 - blankFlowPercent)) / 100
            OpLogUtil.d(TAG, "计算 blankFlowStart: $bucketCount * (1 - $blankFlowPercent%) = $blankFlowStart")
            return (blankFlowStart)
        }
    }

}
