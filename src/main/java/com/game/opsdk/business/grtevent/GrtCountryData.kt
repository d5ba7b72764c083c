/*
 * Describes a GRT rule's country scope; only types 1 and 2 count as valid, whatever the list
 * holds.
 */
package com.game.opsdk.business.grtevent

import com.google.gson.annotations.SerializedName

/**
 * 国家圈定：countryType=1 白名单，countryType=2 黑名单。
 */
data class GrtCountryData(
    @SerializedName("countryType") val countryType: Int? = null,
    @SerializedName("countryList") val countryList: List<String>? = null
) {
    fun isValid(): Boolean = countryType == 1 || countryType == 2
}
