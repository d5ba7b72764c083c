package com.game.opsdk.ad.loader.coordinator

/**
 * 加载阶段枚举
 */
internal enum class LoadStage {
    /**
     * Reported first when waterfall is enabled, since stages are assigned by arrival order.
     */
    WATERFALL,    // Waterfall 阶段（底价队列）
    MEDIATION     // Mediation 阶段（聚合平台队列）
}
