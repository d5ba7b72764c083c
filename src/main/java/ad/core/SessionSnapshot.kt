package ad.core

/** 事件发生时的会话信息。 */
data class SessionSnapshot(
    val sessionId: String,
    val sessionCount: String,
    val engagementIndex: Int,
    val startTime: Long
)
