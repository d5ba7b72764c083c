// Stand-in for AppLovin MAX's event service (Axon events): keeps each tracked event, name and
// parameters, in trackedEvents for the tests to read.
package com.applovin.sdk;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLovinEventService {

    public final List<Map.Entry<String, Map<String, Object>>> trackedEvents = new CopyOnWriteArrayList<>();

    public void trackEvent(String eventName, Map<String, Object> parameters) {
        trackedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, parameters));
    }
}
