/*
 * Receives the AppHarbr initialization result, records it in OPAppHbrInitializer.initialized and
 * reports it through AdEventReporter. The report carries status "1" or "0", the API key and the
 * voice switch from AbParameterBridge.
 */
package app.ad

import com.appharbr.sdk.engine.InitializationFailureReason
import com.appharbr.sdk.engine.listeners.OnAppHarbrInitializationCompleteListener
import com.game.opsdk.ad.appharbr.OPAppHbrInitializer
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.utils.log.OpLogUtil

class AppHarbrInitListener : OnAppHarbrInitializationCompleteListener {
        override fun onSuccess() {
            OpLogUtil.d("OPAdStart", "AppHarbr SDK Initialized Successfully")
            OPAppHbrInitializer.initialized = true
            // 上报AppHarbr初始化成功事件
            AdEventReporter.reportAppHarbrInitSuccess("1", "AppHarbr SDK Initialized Successfully",OPAppHbrInitializer.apiKey,AbParameterBridge.appHarbrVoiceSwitch)
        }

        override fun onFailure(reason: InitializationFailureReason) {
            OpLogUtil.e("OPAdStart", "AppHarbr SDK Initialization Failed: ${reason.readableHumanReason}")
            // 上报AppHarbr初始化失败事件
            AdEventReporter.reportAppHarbrInitSuccess("0", reason.readableHumanReason,OPAppHbrInitializer.apiKey,AbParameterBridge.appHarbrVoiceSwitch)
            OPAppHbrInitializer.initialized = false
        }
    }
