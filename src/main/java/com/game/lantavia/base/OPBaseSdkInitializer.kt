package com.game.lantavia.base

import android.app.Application
import android.content.Context
import androidx.startup.Initializer

/** Starts [OPBaseSdk] at app start through androidx.startup, as AdInitializer starts the ads module. */
class OPBaseSdkInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        OPBaseSdk.initialize(context.applicationContext as Application)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
