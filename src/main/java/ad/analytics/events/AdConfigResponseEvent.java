/*
 * Shared, immutable analytics event; its only data is the fixed name handed to AdEvent2.
 */
package ad.analytics.events;

public final class AdConfigResponseEvent extends AdEvent2 {

    public static final AdConfigResponseEvent INSTANCE = new AdConfigResponseEvent();

    public AdConfigResponseEvent() {
        super("snail_ad_config_response", 0);
    }
}
