/*
 * Pairs an event name with a nullable mutable parameter map whose values may themselves be null.
 */
package app.ad

data class PendingTrackEvent(
    val eventName: String,
    val eventParams: HashMap<String, Any?>?
)
