// Stand-in for the Facebook (Meta) SDK's setup calls: keeps each switch as given.
package com.facebook

/**
 * Each setter only stores its flag for tests to read; fullyInitialize just sets a flag and starts
 * nothing.
 */
object FacebookSdk {
    @JvmField var autoInitEnabled = false
    @JvmField var fullyInitialized = false
    @JvmField var advertiserIdCollectionEnabled = false
    @JvmField var debugEnabled = false
    @JvmField val loggingBehaviors = mutableSetOf<LoggingBehavior>()

    @JvmStatic fun setAutoInitEnabled(flag: Boolean) { autoInitEnabled = flag }
    @JvmStatic fun fullyInitialize() { fullyInitialized = true }
    @JvmStatic fun setAdvertiserIDCollectionEnabled(flag: Boolean) { advertiserIdCollectionEnabled = flag }
    @JvmStatic fun setIsDebugEnabled(flag: Boolean) { debugEnabled = flag }
    @JvmStatic fun addLoggingBehavior(behavior: LoggingBehavior) { loggingBehaviors += behavior }
}

enum class LoggingBehavior { APP_EVENTS }
