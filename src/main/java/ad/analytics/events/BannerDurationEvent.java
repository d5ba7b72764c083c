/*
 * Shared, immutable analytics event whose only data is its constant name, reused through INSTANCE.
 */
package ad.analytics.events;

public final class BannerDurationEvent extends AdEvent2 {

    public static final BannerDurationEvent INSTANCE = new BannerDurationEvent();

    public BannerDurationEvent() {
        super("snail_ad_banner_duration", 0);
    }
}
