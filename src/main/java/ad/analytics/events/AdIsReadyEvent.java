/*
 * Shared, immutable analytics event whose only data is the constant event name.
 */
package ad.analytics.events;

public final class AdIsReadyEvent extends AdEvent2 {

    public static final AdIsReadyEvent INSTANCE = new AdIsReadyEvent();

    public AdIsReadyEvent() {
        super("snail_ad_is_ready", 0);
    }
}
