/*
 * Shared, immutable analytics event whose only content is the constant name string given to
 * AdEvent2.
 */
package ad.analytics.events;

public final class AdConfigUpdateErrorEvent extends AdEvent2 {

    public static final AdConfigUpdateErrorEvent INSTANCE = new AdConfigUpdateErrorEvent();

    public AdConfigUpdateErrorEvent() {
        super("snail_ad_config_update_error", 0);
    }
}
