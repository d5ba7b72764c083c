// Stand-in for AppLovin MAX's SDK settings: keeps what it is given (muted, verbose logging, extra
// parameters) in public fields for the tests to read.
package com.applovin.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppLovinSdkSettings {

    public volatile boolean muted;
    public volatile boolean verboseLogging;
    public final Map<String, String> extraParameters = new ConcurrentHashMap<>();

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public void setExtraParameter(String key, String value) {
        if (value == null) {
            extraParameters.remove(key);
        } else {
            extraParameters.put(key, value);
        }
    }
}
