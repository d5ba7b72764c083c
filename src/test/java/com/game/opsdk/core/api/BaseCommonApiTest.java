/*
 * Checks how BaseCommonApi routes JSON requests named "module.method" to a registered handler, and
 * the answer envelope it returns. The requestId is echoed and code 0 carries the handler's result;
 * unparsable JSON, a method without a dot and an unknown module give codes -1, -2 and -3.
 */
package com.game.opsdk.core.api;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseCommonApiTest {

    private static JsonObject call(String json) throws InterruptedException {
        return JsonParser.parseString(BaseCommonApi.INSTANCE.handleRequest(json)).getAsJsonObject();
    }

    @Test
    public void routesToTheRegisteredModuleAndReportsErrors() throws InterruptedException {
        // The handler's module name and its supported method together make the routable name
        // "echo.say".
        BaseCommonApi.INSTANCE.registerHandler(new MethodHandler() {
            @Override
            public String getModuleName() {
                return "echo";
            }

            @Override
            public List<String> getSupportedMethods() {
                return Collections.singletonList("say");
            }

            @Override
            public Object handle(String method, Map<String, ?> params) {
                // Returns {method: word}, so the answer's result is {"say":"hi"}.
                return Collections.singletonMap(method, params.get("word"));
            }
        });

        JsonObject ok = call("{\"requestId\":7,\"method\":\"echo.say\",\"params\":{\"word\":\"hi\"}}");
        assertEquals(7, ok.get("requestId").getAsInt());
        assertEquals(0, ok.get("code").getAsInt());
        assertEquals("hi", ok.getAsJsonObject("result").get("say").getAsString());

        assertEquals(-1, call("{not json").get("code").getAsInt());
        assertEquals(-2, call("{\"requestId\":1,\"method\":\"nodot\"}").get("code").getAsInt());
        JsonObject unknown = call("{\"requestId\":3,\"method\":\"nope.say\"}");
        assertEquals(-3, unknown.get("code").getAsInt());
        // The requestId is echoed even when routing fails, so an error still pairs with its
        // request.
        assertEquals(3, unknown.get("requestId").getAsInt());
    }
}
