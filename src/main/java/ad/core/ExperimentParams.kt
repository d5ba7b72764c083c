/*
 * Holds the five nullable values describing one ad experiment occurrence: ad type, placement id
 * and name, position and show id.
 */
package ad.core

import com.game.opsdk.ad.core.AdType

/**
 * 广告实验参数数据类
 *
 * 包含广告类型、广告位、展示位置和广告展示ID等信息。
 *
 */
data class ExperimentParams(
    /**
     * 广告类型
     */
    val adType: AdType?,

    /**
     * 广告位ID
     */
    val placementId: String?,
    /**
     * 广告位名称
     */
    val   placementName: String?,
    /**
     * 广告展示的位置
     */
    val   pos:String?,
    /**
     * 广告展示ID
     */
    val adShowId:String?
) {
    /**
     * Combines the fields in the order placementId, placementName, adType, pos, adShowId with a
     * multiplier of 31, with 0 standing for null; all fields null gives 0.
     */
    override fun hashCode(): Int {
        var result = placementId?.hashCode() ?: 0
        result = result * 31 + (placementName?.hashCode() ?: 0)
        result = result * 31 + (adType?.hashCode() ?: 0)
        result = result * 31 + (pos?.hashCode() ?: 0)
        result = result * 31 + (adShowId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ExperimentParams(placementId=$placementId, placementName=$placementName, adType=$adType, pos=$pos, adShowId=$adShowId)"
    }
}
