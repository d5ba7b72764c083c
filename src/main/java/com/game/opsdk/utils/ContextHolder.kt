/*
 * Stores the Application in a volatile field; getApplication returns null until setApplication has
 * run.
 */
package com.game.opsdk.utils

import android.app.Application

object ContextHolder {
    @Volatile
    private var application: Application? = null

    fun setApplication(app: Application) {
        application = app
    }

    fun getApplication(): Application? = application
}
