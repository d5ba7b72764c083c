/*
 * Shared, immutable ad analytics event that carries only its constant name.
 */
package ad.analytics.events;

public final class AdFillEvent extends AdEvent2 {

    public static final AdFillEvent INSTANCE = new AdFillEvent();

    public AdFillEvent() {
        super("snail_ad_fill", 0);
    }
}
