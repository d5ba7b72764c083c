package ad.analytics.model

/** 事件优先级；库中 priority 为 1 的行读作 [HIGH]。 */
enum class EventPriority {
    HIGH,
    NORMAL
}
