/*
 * Shared, immutable analytics event that carries only its fixed name string.
 */
package ad.analytics.events;

public final class AdShowErrorEvent extends AdEvent2 {

    public static final AdShowErrorEvent INSTANCE = new AdShowErrorEvent();

    public AdShowErrorEvent() {
        super("snail_ad_show_error", 0);
    }
}
