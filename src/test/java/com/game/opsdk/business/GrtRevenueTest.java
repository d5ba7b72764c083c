/*
 * Tests the GRT threshold path from rule JSON to reported events. Rules go in through
 * GrtValueRulesJsonParser.applyRules and USD revenue through
 * GrtRevenueHandlerRegistry.onAdRevenueUsd. What fired is read back from the static event lists of
 * FirebaseAnalytics and AppsFlyerLib and from the analytics database. startApp launches the app
 * before each test, waits for the Firebase adapter and the app's own rule load, then sets the
 * product id that rule() writes into every rule. Other tests check that a cold-start fetch
 * replaces locally applied rules, and that a negative threshold sent through BaseCommonApi answers
 * with success false.
 */
package com.game.opsdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ad.AdapterName;
import com.appsflyer.AppsFlyerLib;
import com.evladex.op.AppStart;
import com.game.opsdk.analytic.core.OPAnalyticsSDK;
import com.game.opsdk.business.grtevent.GrtConfigParam;
import com.game.opsdk.business.grtevent.GrtRevenueValueTracker;
import com.game.opsdk.business.grtevent.GrtValueRulesJsonParser;
import com.game.opsdk.business.manager.GrtConfigManager;
import com.game.opsdk.core.api.BaseCommonApi;
import com.game.opsdk.core.api.GrtRevenueHandlerRegistry;
import com.game.sdk.abmodule.AbValuesTest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrtRevenueTest {

    @Before
    public void startApp() throws Exception {
        AppStart.launch(null);
        // The module's own rules fetch runs once per process; it is let finish so that it
        // doesn't replace the rules a test sets. GRT events go out through the app's own
        // reporter, OPAnalyticsSDK, whose Firebase adapter joins in the background.
        for (int i = 0; i < 200 && (OPAnalyticsSDK.INSTANCE.getAdapter(AdapterName.FIREBASE) == null
                || !GrtValueRulesJsonParser.INSTANCE.hasLoadedFromAssets() && !GrtConfigManager.INSTANCE.hasNetworkCache()); i++) {
            // Idling runs what was posted to the main looper, and the sleep gives background
            // threads time. The loop gives up after 200 rounds of 50 ms, about 10 s, without
            // failing, so a slow start shows up later as a failed assertion.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        GrtConfigParam.INSTANCE.setProductId("grt_test");
    }

    /** The GRT events of these names Firebase (the stand-in) logged, as name=value. */
    private static List<String> fired(String... names) {
        // Keeps the logged order and duplicates, so a rule that fires twice gives two equal
        // entries, e.g. "grt_us=0.1" twice.
        return FirebaseAnalytics.events.stream().filter(e -> List.of(names).contains(e.getFirst()))
                .map(e -> e.getFirst() + "=" + e.getSecond().get("value")).collect(Collectors.toList());
    }

    /** A revenue rule (thresholdType 1) for every country, or only for those in countryList. */
    private static String rule(String event, double threshold, int triggerType, String countryList) {
        // countryList is pasted in raw, so callers pass quoted JSON strings such as "\"us\""; null
        // leaves out countryData entirely.
        return "{\"productId\":\"grt_test\",\"platform\":\"android\",\"reportPlatforms\":[\"firebase\",\"appsflyer\",\"bisdk\"],"
                + "\"grtEventName\":\"" + event + "\",\"maxLivingDays\":30,\"thresholdValue\":" + threshold
                + ",\"thresholdType\":1,\"triggerType\":" + triggerType + ",\"triggerCount\":-1,\"thresholdMultiplier\":-1"
                + (countryList == null ? "" : ",\"countryData\":{\"countryType\":1,\"countryList\":[" + countryList + "]}")
                + "}";
    }

    @Test
    public void onceRuleFiresWhenAccumulatedRevenueReachesItsThreshold() throws InterruptedException {
        GrtValueRulesJsonParser.INSTANCE.applyRules("[" + rule("grt_once_half", 0.5, 1, null) + "]");

        GrtRevenueHandlerRegistry.INSTANCE.onAdRevenueUsd(0.3, "USD");
        assertEquals(List.of(), fired("grt_once_half"));
        // The total is now 0.6, past 0.5, and the event carries the threshold 0.5 rather than the
        // accumulated 0.6.
        GrtRevenueHandlerRegistry.INSTANCE.onAdRevenueUsd(0.3, "USD");
        assertEquals(List.of("grt_once_half=0.5"), fired("grt_once_half"));
        // A once rule stays spent: at a total of 1.6 no second event is logged.
        GrtRevenueHandlerRegistry.INSTANCE.onAdRevenueUsd(1.0, "USD");
        assertEquals(1, fired("grt_once_half").size());

        // The rule's other platforms: AppsFlyer, and the collector's queue as a GRT event (src 104).
        assertTrue(AppsFlyerLib.events.stream().anyMatch(e -> e.getFirst().equals("grt_once_half")));
        // The stored row is written in the background, hence the wait instead of a direct check.
        AbValuesTest.await("stored GRT event", () -> AbValuesTest.storedEvents(104, "grt_once_half").size() == 1);
    }

    @Test
    public void ruleForAnotherCountryDoesNotFire() {
        // Robolectric's device country is US.
        GrtValueRulesJsonParser.INSTANCE.applyRules("[" + rule("grt_us", 0.1, 3, "\"us\"") + ","
                + rule("grt_de", 0.1, 3, "\"DE\"") + "]");

        // The 0.25 of revenue crosses two full 0.1 steps under this trigger type 3 rule, so grt_us
        // fires twice. The lower-case "us" still matches the device's country, and grt_de doesn't
        // fire at all.
        GrtRevenueHandlerRegistry.INSTANCE.onAdRevenueUsd(0.25, "USD");
        assertEquals(List.of("grt_us=0.1", "grt_us=0.1"), fired("grt_us", "grt_de"));
    }

    @Test
    public void rulesComeFromTheBackendStandIn() throws InterruptedException {
        // A local rule goes in first, so the wait below can tell when fetched rules have replaced
        // it.
        GrtValueRulesJsonParser.INSTANCE.applyRules("[" + rule("grt_local", 0.5, 1, null) + "]");
        GrtConfigParam.INSTANCE.setProductId("op_release");
        GrtConfigManager.INSTANCE.fetchOnColdStart(RuntimeEnvironment.getApplication());
        // stubs/backend/data/grt_config.json
        String expected = "grt_ad_revenue_0_1";
        // Polls as startApp does, for up to about 10 s, until the first revenue rule is the
        // fetched one; the assertions below report a timeout.
        for (int i = 0; i < 200 && !expected.equals(firstRevenueRule()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(GrtConfigManager.INSTANCE.hasNetworkCache());
        assertEquals(expected, firstRevenueRule());
    }

    private static String firstRevenueRule() {
        List<?> rules = GrtRevenueValueTracker.INSTANCE.getRulesByThresholdType(1);
        // Returning null on an empty list keeps the poll's comparison false instead of throwing;
        // the cast is needed because the list is held as List<?>.
        return rules.isEmpty() ? null : ((com.game.opsdk.business.grtevent.GrtValueRule) rules.get(0)).getGrtEventName();
    }

    @Test
    public void reportGrtThresholdWithBadValueAnswersFailure() throws InterruptedException {
        // The bad value is reported inside the answer's result object as success false, not as an
        // exception from handleRequest.
        String answer = BaseCommonApi.INSTANCE.handleRequest(
                "{\"requestId\":4,\"method\":\"business.reportGrtThreshold\",\"params\":{\"thresholdValue\":-2,\"thresholdType\":2}}");
        assertFalse(JsonParser.parseString(answer).getAsJsonObject()
                .getAsJsonObject("result").get("success").getAsBoolean());
    }
}
