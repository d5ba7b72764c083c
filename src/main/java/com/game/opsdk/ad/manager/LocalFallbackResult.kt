/*
 * Pairs OPNetWorkAdData with a free-form source string.
 */
package com.game.opsdk.ad.manager

import com.game.opsdk.ad.model.OPNetWorkAdData

data class LocalFallbackResult(val data: OPNetWorkAdData, val source: String)
