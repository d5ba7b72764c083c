package com.game.opsdk.ad.manager

import com.game.opsdk.ad.model.AdUnit

/**
 * 按当前国家的底价从高到低排序广告单元
 */
class WaterfallComparator(
    resolver: AdPlanResolver,
    private val country: String
) : Comparator<AdUnit> {
    /**
     * The operands are swapped, b's floor against a's, so the order is descending: a floor of 2.0
     * sorts before 1.5.
     */
    override fun compare(a: AdUnit, b: AdUnit): Int =
        AdPlanResolver.findBidFloor(b.bidFloors, country).compareTo(AdPlanResolver.findBidFloor(a.bidFloors, country))
}
