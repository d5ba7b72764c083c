/*
 * Holds at most one initializer, set by register, and forwards initialize to it.
 */
package com.game.opsdk.core.api

import android.app.Application
import com.game.opsdk.utils.log.OpLogUtil

object AppHarbrInitializerRegistry {
    @Volatile
    private var initializer: AppHarbrInitializer? = null

    fun register(appHarbrInitializer: AppHarbrInitializer) {
        // A later registration replaces the earlier one instead of adding to it.
        initializer = appHarbrInitializer
    }

    /** Dropped when no initializer is registered. */
    fun initialize(application: Application, apiKey: String, appharbrVoiceSwitch: String) {
        try {
            // Exceptions from the initializer are logged, not rethrown.
            initializer?.initialize(application, apiKey, appharbrVoiceSwitch)
        } catch (e: Exception) {
            OpLogUtil.e("AppHarbrInitializerRegistry", "initialize failed", e)
        }
    }
}
