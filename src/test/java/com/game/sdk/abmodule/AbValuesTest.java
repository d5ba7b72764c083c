/*
 * Drives the A/B module through BaseCommonApi's "ab." methods on a device with a fixed stored uuid
 * and ANDROID_ID, and holds helpers the GRT and other A/B tests reuse. call and ask wrap a request
 * and unwrap its result. await alternates main-looper idling with short sleeps until a condition
 * holds or about 10 s pass, and storedEvents reads rows queued for upload from the analytics
 * database. The main test serves the app's shipped config from a local MakerBackend, then checks
 * values, defaults, inert debug-only methods, the device id, state snapshots and the dyeing tag on
 * a later event.
 */
package com.game.sdk.abmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import app.ad.AbUrlConfig;
import backend.MakerBackend;
import com.evladex.op.AppStart;
import com.game.opsdk.analytic.core.database.AnalyticsDatabase;
import com.game.opsdk.analytic.core.database.AnalyticsEventEntity;
import com.game.opsdk.core.api.BaseCommonApi;
import com.game.opsdk.core.contract.AbParameterBridge;
import com.game.opsdk.core.contract.AttributionBridge;
import com.game.opsdk.core.param.SdkRuntimeParam;
import com.game.opsdk.utils.OpSPUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbValuesTest {

    /**
     * Every request uses requestId 1. The answer's result holds the value under success or, for a
     * rejected call, a message.
     */
    static JsonObject call(String method, String params) throws InterruptedException {
        String answer = BaseCommonApi.INSTANCE.handleRequest(
                "{\"requestId\":1,\"method\":\"ab." + method + "\",\"params\":" + params + "}");
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result");
    }

    static JsonElement ask(String method, String params) throws InterruptedException {
        // For the get methods success is the value itself, read with getAsInt, getAsString and the
        // like.
        return call(method, params).get("success");
    }

    /** Lets background work and main-thread posts run until {@code done} holds. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms give about 10 s. The looper is idled before each check so work
        // posted to the main thread counts, and running out throws an AssertionError naming what
        // never happened.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("never: " + what);
    }

    static boolean unityHeard(String event) {
        // The name is matched with its quotes inside the message's third element, so it matches a
        // whole JSON string and not part of a longer name.
        return UnityPlayer.sentMessages.stream().anyMatch(m -> m[2].contains("\"" + event + "\""));
    }

    /**
     * Starts the app on a device whose id the A/B module groups by: group 136 (test traffic),
     * layer_home bucket 59, which both the bundled and the backend's layer give to home_b.
     */
    static void startKnownDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("op_modern_uuid_config", Context.MODE_PRIVATE)
                .edit().putString("op_bi_device_uuid", "known-device-uuid").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AppStart.launch(null);
    }

    @Test
    public void aKnownDeviceGetsItsBucketsGroupAndConfiguredValues() throws Exception {
        // The backend has the config the app ships, so nothing newer replaces it.
        Path data = Files.createTempDirectory("backend");
        JsonObject shipped = new JsonObject();
        for (String part : new String[]{"version", "layer", "param", "example"}) {
            // The four shipped parts are merged key by key, a later part overwriting any top-level
            // key an earlier one had, and written as the ab_config.json that MakerBackend serves.
            String json = Files.readString(Paths.get("src/main/assets/op_sdk_ab_" + part + "_config.json"));
            JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> shipped.add(e.getKey(), e.getValue()));
        }
        Files.writeString(data.resolve("ab_config.json"), shipped.toString());
        // The property is set before startKnownDevice launches the app; port 0 takes any free
        // port.
        System.setProperty("opsdk.backendUrl", MakerBackend.start(0, data, data.resolve("events.jsonl")).baseUrl());

        startKnownDevice();
        await("AbLoadSuccess", () -> unityHeard("AbLoadSuccess"));

        // The shipped config's http_debug is false: the debug-only methods change nothing.
        ask("setABGroupId", "{\"abGroupId\":10}");
        ask("setABKeyValue", "{\"paramKey\":\"level_count\",\"defaultValue\":20}");
        ask("setSessionId", "{}");
        assertFalse(AbUrlConfig.INSTANCE.isAbDebugFlag());

        assertEquals("modern", ask("getStringValue", "{\"paramKey\":\"home_style\",\"defaultValue\":\"x\"}").getAsString());
        // level_count is still 12, not the 20 set above, so setABKeyValue was ignored without
        // debug.
        assertEquals(12, ask("getIntValue", "{\"paramKey\":\"level_count\",\"defaultValue\":5}").getAsInt());
        assertEquals(1.5f, ask("getFloatValue", "{\"paramKey\":\"reward_rate\",\"defaultValue\":0}").getAsFloat(), 0f);
        // A key missing from the config falls back to the caller's default, 7 here.
        assertEquals(7, ask("getIntValue", "{\"paramKey\":\"no_such_key\",\"defaultValue\":7}").getAsInt());
        assertTrue(ask("getBooleanValue", "{\"paramKey\":\"no_such_key\",\"defaultValue\":true}").getAsBoolean());
        // A default of the wrong type is an error, not a value.
        assertTrue(call("getIntValue", "{\"paramKey\":\"level_count\",\"defaultValue\":\"5\"}").has("message"));

        // The device id comes from the backend once and is kept.
        await("duid", () -> !SdkRuntimeParam.INSTANCE.getUserDuId().isEmpty());
        assertEquals(SdkRuntimeParam.INSTANCE.getUserDuId(), OpSPUtils.Companion.getInstance().getString("op_bi_duid", null));

        // The state answers: loaded, the generation Unity last heard, the stand-in's organic install.
        await("attribution", AttributionBridge.INSTANCE::isLive);
        assertTrue(call("getAbLoadComplete", "{}").get("abLoadComplete").getAsBoolean());
        JsonObject snapshot = call("getAbSnapshot", "{}");
        String heard = UnityPlayer.sentMessages.stream().map(m -> m[2]).filter(m -> m.contains("\"generation\"")).reduce((a, b) -> b).get();
        // reduce keeps the last message that names a generation, and get throws if Unity heard
        // none. Equal generations mean the snapshot is the state Unity last heard.
        assertEquals(JsonParser.parseString(heard).getAsJsonObject().getAsJsonObject("params").get("generation"), snapshot.get("generation"));
        assertTrue(snapshot.get("complete").getAsBoolean());
        JsonObject attribution = call("getAttributionSnapshot", "{}");
        assertEquals("af_organic", attribution.get("channel").getAsString());
        assertTrue(attribution.get("isLive").getAsBoolean());

        // A dyed parameter's tag goes with the events tracked after it.
        assertEquals("", AbParameterBridge.INSTANCE.getAbTestGroup());
        ask("setABTestDyeing", "{\"paramKey\":\"home_style\"}");
        BaseCommonApi.INSTANCE.handleRequest("{\"requestId\":2,\"method\":\"analytics.trackEvent\",\"params\":{\"eventName\":\"after_dyeing\",\"eventParams\":{}}}");
        await("stored event", () -> !storedEvents(102, "after_dyeing").isEmpty());
        // Tracked events are stored with src 102. The tag is home_b, the group of this device's
        // layer_home bucket.
        assertTrue(storedEvents(102, "after_dyeing").get(0).getEventProperty().contains("\"abtest_dyeing_tag\":\"home_b\""));
    }

    /** The events of this src and name stored for upload. */
    public static List<AnalyticsEventEntity> storedEvents(int src, String name) {
        try {
            // runBlocking lets Java call the suspending DAO method, passing the continuation as
            // its last argument; the name filter then runs in memory.
            List<AnalyticsEventEntity> rows = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> AnalyticsDatabase.Companion
                    .getDatabase(RuntimeEnvironment.getApplication()).analyticsEventDao().getEventsBySrc(src, done));
            return rows.stream().filter(e -> e.getEventName().equals(name)).collect(Collectors.toList());
        } catch (InterruptedException e) {
            // InterruptedException becomes an AssertionError, so the helper works inside
            // BooleanSupplier lambdas, which can't throw checked exceptions.
            throw new AssertionError(e);
        }
    }
}
