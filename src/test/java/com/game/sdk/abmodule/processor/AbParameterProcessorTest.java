/*
 * Checks that AbParameterProcessor defers a parameter whose strategy has a media_source condition
 * until attribution is settled. At first ad_interval has no value and processing is incomplete.
 * After SdkReadiness.markAttributionStableFallback and reprocessDelayedQueue, the strategy's "60"
 * applies and processing completes.
 */
package com.game.sdk.abmodule.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.abtest.AbData;
import com.game.opsdk.core.bootstrap.SdkReadiness;
import com.game.opsdk.utils.ContextHolder;
import com.game.sdk.abmodule.utils.AbConfigGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbParameterProcessorTest {

    @Test
    public void anAttributionConditionWaitsUntilAttributionIsSettled() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.INSTANCE.setApplication(app);
        // One parameter with default "30" and one strategy worth "60", whose boundary nests a
        // conditionType 7 group holding the media_source condition; no layers or experiments take
        // part.
        AbData data = AbConfigGson.INSTANCE.getGson().fromJson("{\"version\":1,\"blankFlow\":0,\"positiveFlow\":0,"
                + "\"layer\":[],\"experiment\":[],\"param\":[{\"id\":\"1\",\"key\":\"ad_interval\",\"defaultValue\":\"30\","
                + "\"strategy\":[{\"paramValue\":\"60\",\"boundary\":{\"conditionType\":7,\"condition\":[{\"conditionType\":7,"
                + "\"condition\":[{\"key\":\"media_source\",\"operator\":5,\"value\":[\"organic\"]}]}]}}]}]}", AbData.class);
        AbParameterProcessor processor = new AbParameterProcessor(app);
        processor.setAbData(data);
        processor.processParameters();
        // A deferred parameter has no value at all, not the default "30".
        assertNull(processor.getParameterValue("ad_interval"));
        assertFalse(processor.isProcessingCompleted());

        // No live attribution in time: the fallback counts as organic.
        SdkReadiness.INSTANCE.markAttributionStableFallback();
        // The deferred parameter is evaluated again by running the delayed queue after the mark.
        processor.reprocessDelayedQueue();
        assertEquals("60", processor.getParameterValue("ad_interval"));
        assertTrue(processor.isProcessingCompleted());
    }
}
