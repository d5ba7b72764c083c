/*
 * Gson model giving one floor price for a named group of countries, listed in countries.
 */
package com.game.opsdk.ad.model

import com.google.gson.annotations.SerializedName

data class BidFloor (
    @SerializedName("countries") val countries: List<String>,//国家列表
    @SerializedName("countryGroupName") val countryGroupName: String,//国家组名称
    @SerializedName("prices") val prices: Double,//该国家/国家组下的价格
)
