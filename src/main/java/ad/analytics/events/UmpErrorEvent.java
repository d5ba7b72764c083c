/*
 * Shared, immutable analytics event holding only its fixed name string.
 */
package ad.analytics.events;

public final class UmpErrorEvent extends AdEvent2 {

    public static final UmpErrorEvent INSTANCE = new UmpErrorEvent();

    public UmpErrorEvent() {
        super("snail_ad_ump_error");
    }
}
