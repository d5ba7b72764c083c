/*
 * Shared, immutable analytics event whose sole state is the constant name passed to AdEvent2.
 */
package ad.analytics.events;

public final class AdConfigRequestEvent extends AdEvent2 {

    public static final AdConfigRequestEvent INSTANCE = new AdConfigRequestEvent();

    public AdConfigRequestEvent() {
        super("snail_ad_config_request", 0);
    }
}
