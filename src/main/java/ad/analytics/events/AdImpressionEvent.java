/*
 * Shared, immutable analytics event built with the one-argument AdEvent2 constructor and its name.
 */
package ad.analytics.events;

public final class AdImpressionEvent extends AdEvent2 {

    public static final AdImpressionEvent INSTANCE = new AdImpressionEvent();

    public AdImpressionEvent() {
        super("ad_impression");
    }
}
