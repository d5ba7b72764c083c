package com.game.sdk.abmodule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbRegroupTest {

    @Test
    public void aNewerBackendConfigRegroups() throws Exception {
        // The stand-in's data has version 2 of the bundled config, with experiment 1002 on home_style.
        AbValuesTest.startKnownDevice();
        AbValuesTest.await("AbDataUpdated", () -> AbValuesTest.unityHeard("AbDataUpdated"));

        assertEquals("bright", AbValuesTest.ask("getStringValue", "{\"paramKey\":\"home_style\",\"defaultValue\":\"x\"}").getAsString());
    }
}
