/*
 * FetchResult case that carries fetched OPNetWorkAdData.
 */
package com.game.opsdk.ad.manager

import com.game.opsdk.ad.model.OPNetWorkAdData

data class AdSuccess(val data: OPNetWorkAdData) : FetchResult() {
    override fun toString(): String = "Success(data=$data)"
}
