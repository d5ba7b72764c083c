/*
 * Shared, immutable analytics event identified solely by its fixed name string handed to AdEvent2.
 */
package ad.analytics.events;

public final class BannerShowTimingEvent extends AdEvent2 {

    public static final BannerShowTimingEvent INSTANCE = new BannerShowTimingEvent();

    public BannerShowTimingEvent() {
        super("snail_ad_banner_show_timing", 0);
    }
}
