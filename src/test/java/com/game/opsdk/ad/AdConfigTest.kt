/*
 * Launches the app and waits for the config manager to hold a rewarded plan, then checks its plan
 * id, its MAX unit and the MAX SDK key, all taken from the same config.
 */
package com.game.opsdk.ad

import analytics2.AdAppInfo
import com.evladex.op.AppStart
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.manager.AdManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdConfigTest {

    @Test
    fun serverConfigBecomesPlans() {
        AppStart.launch(null)
        // configManager may be null until startup creates it, so settleUntil keeps idling until
        // both it and the plan exist.
        val plan = settleUntil { AdManager.configManager?.getAdData(AdType.REWARDED) }
        // stubs/backend/data/ad_config.json
        assertEquals("plan_rewarded", plan.planId)
        assertEquals("backend-rewarded-unit", plan.adWaterfallList.single().max!!.basicParamList.single().zoneId)
        assertEquals("backend-max-sdk-key", AdAppInfo.maxSdkKey)
    }
}
