/*
 * Orders ad zone entries by floorPrice. ZoneIdFloorSortComparator is another name for the
 * descending order.
 */
package comparator

import com.game.opsdk.ad.model.AdZoneIdInfo

/** 按底价升序 */
class AscendingFloorPriceComparator : Comparator<AdZoneIdInfo> {
    override fun compare(a: AdZoneIdInfo, b: AdZoneIdInfo): Int = a.floorPrice.compareTo(b.floorPrice)
}

/** 按底价降序 */
class DescendingFloorPriceComparator : Comparator<AdZoneIdInfo> {
    /**
     * The operands are swapped, so prices 1 and 3 sort as 3, 1.
     */
    override fun compare(a: AdZoneIdInfo, b: AdZoneIdInfo): Int = b.floorPrice.compareTo(a.floorPrice)
}

/** 采样结果排序：底价从高到低 */
typealias ZoneIdFloorSortComparator = DescendingFloorPriceComparator
