package com.game.sdk.abmodule;

import static com.game.sdk.abmodule.AbValuesTest.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ad.AbUrlConfig;
import com.game.opsdk.core.config.BaseConfigManager;
import com.game.opsdk.model.App;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbDebugMethodsTest {

    @Test
    public void debugOnlyMethodsWorkWhenTheAppConfigSaysDebug() throws Exception {
        // The shipped config is loaded, then its http_debug is turned on as a debug build's would be.
        BaseConfigManager.INSTANCE.initialize(RuntimeEnvironment.getApplication(), null);
        Field httpDebug = App.class.getDeclaredField("httpDebug");
        httpDebug.setAccessible(true);
        httpDebug.setBoolean(BaseConfigManager.INSTANCE.getApp(), true);
        AbValuesTest.startKnownDevice();
        AbValuesTest.await("AbDataUpdated", () -> AbValuesTest.unityHeard("AbDataUpdated"));
        // Attribution's arrival re-runs the parameters once more; the values set below come after it.
        AbValuesTest.await("stable A/B", () -> com.game.opsdk.core.bootstrap.SdkReadiness.INSTANCE.getAbStable());
        assertEquals("bright", ask("getStringValue", "{\"paramKey\":\"home_style\",\"defaultValue\":\"x\"}").getAsString());

        ask("setABKeyValue", "{\"paramKey\":\"level_count\",\"defaultValue\":20}");
        assertEquals(20, ask("getIntValue", "{\"paramKey\":\"level_count\",\"defaultValue\":5}").getAsInt());
        ask("setABKeyValue", "{\"paramKey\":\"home_style\",\"defaultValue\":\"true\"}");
        assertTrue(ask("getBooleanValue", "{\"paramKey\":\"home_style\",\"defaultValue\":false}").getAsBoolean());

        // Regrouping runs last, so that it can't overwrite the values set above while it works.
        // Group 10 is test traffic, and in debug its bucket is 10 as well: home_a.
        ask("setABGroupId", "{\"abGroupId\":10}");
        AbValuesTest.await("regroup", () -> "classic".equals(OpAbSdk.INSTANCE.getStringValue("home_style", "x")));

        ask("setSessionId", "{}");
        assertTrue(AbUrlConfig.INSTANCE.isAbDebugFlag());
    }
}
