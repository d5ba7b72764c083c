/*
 * Holds one set of attribution values as twenty non-null strings and flattens them with toMap into
 * a string-to-string map under snake_case keys. toMap is the only behaviour beyond what the data
 * class generates, so the field list and the key list must be changed together.
 */
package ad.analytics.model

/**
 * Because this is a data class, equals, hashCode and copy cover all twenty fields, so two
 * instances differing in any one string are unequal.
 */
data class UserAttributionData(
    val afStatus: String,
    val afAdsetId: String,
    val afKeywords: String,
    val afSiteId: String,
    val afAdset: String,
    val afAd: String,
    val afClickLookback: String,
    val afCpi: String,
    val afPmodLookbackWindow: String,
    val adgroupId: String,
    val adsetId: String,
    val adset: String,
    val campaignId: String,
    val campaign: String,
    val mediaSource: String,
    val advertisingId: String,
    val origCost: String,
    val costCentsUsd: String,
    val clickTime: String,
    val installTime: String,
) {
    /**
     * Keys do not always follow the property names: origCost becomes "af_orig_cost" and clickTime
     * becomes "af_click_time", while adset and afAdset stay apart as "adset" and "af_adset".
     */
    fun toMap(): Map<String, String> {
        // All twenty keys are distinct, so no entry overwrites another, and mapOf keeps this
        // listing order when iterated.
        return mapOf(
            "adgroup_id" to this.adgroupId,
            "campaign_id" to this.campaignId,
            "media_source" to this.mediaSource,
            "advertising_id" to this.advertisingId,
            "adset" to this.adset,
            "adset_id" to this.adsetId,
            "campaign" to this.campaign,
            "af_orig_cost" to this.origCost,
            "af_adset_id" to this.afAdsetId,
            "af_adset" to this.afAdset,
            "af_cpi" to this.afCpi,
            "af_click_lookback" to this.afClickLookback,
            "af_click_time" to this.clickTime,
            "af_pmod_lookback_window" to this.afPmodLookbackWindow,
            "af_install_time" to this.installTime,
            "af_siteid" to this.afSiteId,
            "af_status" to this.afStatus,
            "af_cost_cents_usd" to this.costCentsUsd,
            "af_ad" to this.afAd,
            "af_keywords" to this.afKeywords
        )
    }
}
