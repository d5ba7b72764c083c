package com.game.opsdk.business.grtevent

/**
 * GRT 运行时参数：规则须与 [productId]（base 配置的 release_product_id）一致才生效。
 */
object GrtConfigParam {
    @Volatile
    var productId: String? = null
}
