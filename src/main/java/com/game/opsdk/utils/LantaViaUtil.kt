/*
 * Sets up shared utilities: initSDKUtil stores the Application in ContextHolder, then initializes
 * logging with the debug flag.
 */
package com.game.opsdk.utils

import android.app.Application
import com.game.opsdk.utils.log.OpLogUtils

object LantaViaUtil {

    fun attachApplication(application: Application) {
        ContextHolder.setApplication(application)
    }

    fun initLogging(debug: Boolean) {
        OpLogUtils.initialize(debug)
    }

    fun initSDKUtil(application: Application, debug: Boolean = false) {
        attachApplication(application)
        initLogging(debug)
    }
}
