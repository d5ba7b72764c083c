/*
 * Shared, immutable ad analytics event holding nothing but its constant name.
 */
package ad.analytics.events;

public final class AdShowEvent extends AdEvent2 {

    public static final AdShowEvent INSTANCE = new AdShowEvent();

    public AdShowEvent() {
        super("snail_ad_show", 0);
    }
}
