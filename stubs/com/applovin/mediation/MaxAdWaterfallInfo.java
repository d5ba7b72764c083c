// Stand-in for AppLovin MAX's waterfall info: the waterfall's name and how long the load took. The
// stand-in mediates no network, so networkResponses is empty.
package com.applovin.mediation;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

public final class MaxAdWaterfallInfo {

    /** One mediated network's answer. */
    public static final class NetworkResponse {
        public String mediatedNetwork;
        public long latencyMillis;
        public Bundle credentials;
        public MaxError error;
    }

    private final String name;
    private final long latencyMillis;

    public MaxAdWaterfallInfo(String name, long latencyMillis) {
        this.name = name;
        this.latencyMillis = latencyMillis;
    }

    public String getName() {
        return name;
    }

    public String getTestName() {
        return null;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public List<NetworkResponse> getNetworkResponses() {
        return Collections.emptyList();
    }
}
