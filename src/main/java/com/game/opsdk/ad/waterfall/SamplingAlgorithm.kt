/*
 * Picks which waterfall ad units to load and returns their zoneIds. sampleAdUnits sorts the units
 * with AscendingFloorPriceComparator. After a failed round it takes up to three of the lowest
 * floors beneath the highest failed price. Otherwise it takes the last sorted unit whose floor is
 * not above eCPM, plus its neighbours, drops repeated zoneIds and orders the result with
 * ZoneIdFloorSortComparator. Neither method keeps state.
 */
package com.game.opsdk.ad.waterfall

import com.game.opsdk.ad.model.AdZoneIdInfo
import com.game.opsdk.utils.log.OpLogUtil
import comparator.AscendingFloorPriceComparator
import comparator.DescendingFloorPriceComparator
import comparator.ZoneIdFloorSortComparator
import kotlin.math.floor

/**
 * Waterfall 排序和采样算法
 *
 * 提供广告单元的排序和采样功能，根据 eCPM 动态选择目标广告和邻近广告。
 *
 * 核心功能：
 * 1. 采样：根据 eCPM 选择目标广告单元和上下各一个广告单元
 * 2. 排序：对采样结果按底价排序
 *
 * @see AdZoneIdInfo
 */
object SamplingAlgorithm {

    /**
     * 邻域采样
     *
     * 对 x 向下取整得到 b，返回 [b + 1, b, b - 1]。
     *
     * @param x 采样值
     * @return 依次为 b + 1、b、b - 1 的列表
     */
    fun floorNeighborhoodSampling(x: Double): List<Double> {
        // For x = 2.7, b = 2.0 and the result is [3.0, 2.0, 1.0]; for x = -0.5 the result is [0.0,
        // -1.0, -2.0].
        val b = floor(x) // 向下取整

        val points = listOf(
            b + 1, // 上台阶
            b,     // 桶位
            b - 1  // 下台阶
        )

        OpLogUtil.d("OPAdLog", "采样: x=$x, b=floor(x)=$b, 结果=$points")
        return points
    }

    /**
     * 对 zoneId 进行采样
     *
     * 采样策略：根据 eCPM 选择目标广告单元和上下各一个广告单元
     *
     * 采样逻辑：
     * 1. 按底价升序排序广告单元
     * 2. 如果上次全部失败，从底价低于最高失败价格的广告单元中取底价最低的前 3 个
     * 3. 否则找到最后一个底价 <= eCPM 的索引，返回该索引及其 +1、-1 位置的广告单元；
     *    若 eCPM 低于所有底价，只返回底价最低的广告单元
     *
     * @param adUnits 可用的广告单元列表
     * @param ecpm 当前广告的 eCPM
     * @param lastFailedPrices 上次加载失败的底价列表（可选，默认为空列表）
     * @return 排序后的广告单元 ID 列表，包含目标广告和邻近的广告
     */
    fun sampleAdUnits(
        adUnits: List<AdZoneIdInfo>,
        ecpm: Double,
        lastFailedPrices: List<Double> = emptyList()
    ): List<String> {
        // Returning here keeps first() and last() below from throwing on an empty list.
        if (adUnits.isEmpty()) {
            OpLogUtil.w("OPAdMAXWat", "没有广告位可采样")
            return emptyList()
        }

        // 第一步：按 floorPrice 升序排序
        val sortedAdUnits = adUnits.sortedWith(AscendingFloorPriceComparator())

        // These two values are only logged; the later steps rely on index 0 holding the lowest
        // floor.
        val minPrice = sortedAdUnits.first().floorPrice  // 最小 floorPrice
        val maxPrice = sortedAdUnits.last().floorPrice   // 最大 floorPrice

        // 第二步：如果上次所有广告位都失败了，从更低 floorPrice 的广告位中选择
        val indicesToLoad = mutableListOf<Int>()

        // Any failed price switches to this branch and eCPM is ignored: floors [1, 2, 5, 8] with
        // failures [5, 8] give a maximum of 8, so floors 1, 2 and 5 are returned.
        if (lastFailedPrices.isNotEmpty()) {
            val maxFailedPrice = lastFailedPrices.maxOrNull() ?: Double.MAX_VALUE
            OpLogUtil.d(
                "OPAdMAXWat",
                "上次全部失败，失败价格=$lastFailedPrices, 最高失败价格=$maxFailedPrice, 将从更低价格开始选择"
            )

            // 查找所有比最高失败价格更低的广告位索引
            val lowerThanFailedIndices = sortedAdUnits.indices.filter { index ->
                sortedAdUnits[index].floorPrice < maxFailedPrice
            }

            // With failures [1] and the same floors nothing lies below 1, so control falls through
            // to the eCPM lookup.
            if (lowerThanFailedIndices.isNotEmpty()) {
                // 从更低价格的广告位中，选择底价最低的前 3 个
                val selected = lowerThanFailedIndices.take(3)
                    .map { sortedAdUnits[it] }

                val zoneIds = selected
                    .sortedWith(DescendingFloorPriceComparator())
                    .map { it.zoneId }
                val selectedFloorPrices = selected.map { it.floorPrice }

                OpLogUtil.d(
                    "OPAdMAXWat",
                    "从更低价格广告位中选择: 从 ${lowerThanFailedIndices.size} 个更低价格广告位中选择了 ${zoneIds.size} 个, 选中的价格: $selectedFloorPrices"
                )

                return zoneIds
            } else {
                OpLogUtil.d(
                    "OPAdMAXWat",
                    "没有更低价格的广告位，使用正常采样逻辑"
                )
            }
        }

        // 第三步：从高到低查找最后一个底价 <= eCPM 的广告位
        var targetIndex = -1
        // Scanning down from the end finds the last unit with floor <= eCPM, so among equal floors
        // the later one wins; floors [1, 2, 5, 8] with eCPM 6 give index 2.
        for (i in sortedAdUnits.size - 1 downTo 0) {
            if (sortedAdUnits[i].floorPrice <= ecpm) {
                targetIndex = i
                break
            }
        }

        // 第四步：找到目标位置时进行三点采样
        if (targetIndex == -1) {
            // eCPM 比所有底价都小，返回最低底价的广告位
            indicesToLoad.add(0)

            OpLogUtil.d(
                "OPAdMAXWat",
                "eCPM=$ecpm < minPrice=$minPrice, 只返回最小价格的广告位"
            )
        } else {
            OpLogUtil.d(
                "OPAdMAXWat",
                "eCPM=$ecpm, 价格范围=[$minPrice, $maxPrice], 找到目标位置=$targetIndex (价格=${sortedAdUnits[targetIndex].floorPrice})"
            )

            // 添加比目标位置更高一位的位置（if存在）
            if (targetIndex < sortedAdUnits.size - 1) {
                // Continuing the example, indices become [3, 2, 1], i.e. floors 8, 5 and 2; eCPM
                // 10 gives only [3, 2].
                indicesToLoad.add(targetIndex + 1)
            }

            // 添加目标位置本身
            indicesToLoad.add(targetIndex)

            // 添加比目标位置更低一位的位置（if存在）
            if (targetIndex > 0) {
                // At index 0 there is no lower neighbour, so eCPM 1.5 gives indices [1, 0].
                indicesToLoad.add(targetIndex - 1)
            }
        }

        // 第五步：确保每个广告位只被加载一次（根据 zoneId 去重）
        val finalAdUnits = mutableListOf<AdZoneIdInfo>()
        // The indices are already unique; the zoneId check drops a unit whose zoneId was already
        // added, keeping the higher neighbour.
        indicesToLoad.distinct().forEach { index ->
            val adUnit = sortedAdUnits[index]
            // 确保不重复添加相同的 zoneId
            if (finalAdUnits.none { it.zoneId == adUnit.zoneId }) {
                finalAdUnits.add(adUnit)
            }
        }

        // 第六步：对结果排序（按底价从高到低）
        val sortedFinalAdUnits = finalAdUnits.sortedWith(
            ZoneIdFloorSortComparator()
        )

        val zoneIds = sortedFinalAdUnits.map { it.zoneId }
        val sortedFloorPrices = sortedFinalAdUnits.map { it.floorPrice }

        OpLogUtil.d(
            "OPAdMAXWat",
            "采样结果: 从 ${adUnits.size} 个候选广告位中选择了 ${zoneIds.size} 个, 选中的价格（按高到低）: $sortedFloorPrices"
        )

        return zoneIds
    }
}
