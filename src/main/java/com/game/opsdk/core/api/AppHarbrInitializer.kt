package com.game.opsdk.core.api

import android.app.Application

/** Starts AppHarbr once the A/B module has published its key and switch. */
interface AppHarbrInitializer {
    fun initialize(application: Application, apiKey: String, appharbrVoiceSwitch: String)
}
