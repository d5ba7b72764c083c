/*
 * Shared, immutable ad analytics event that carries only its fixed event name.
 */
package ad.analytics.events;

public final class AdClickEvent extends AdEvent2 {

    public static final AdClickEvent INSTANCE = new AdClickEvent();

    public AdClickEvent() {
        super("snail_ad_click", 0);
    }
}
