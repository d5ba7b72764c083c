/*
 * Shared, immutable analytics event whose only state is its fixed name string.
 */
package ad.analytics.events;

public final class AdFillErrorEvent extends AdEvent2 {

    public static final AdFillErrorEvent INSTANCE = new AdFillErrorEvent();

    public AdFillErrorEvent() {
        super("snail_ad_fill_error", 0);
    }
}
