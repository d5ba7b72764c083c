/*
 * Shared, immutable analytics event identified solely by its constant name string, reused through
 * INSTANCE.
 */
package ad.analytics.events;

public final class AdConfigDataSourceEvent extends AdEvent2 {

    public static final AdConfigDataSourceEvent INSTANCE = new AdConfigDataSourceEvent();

    public AdConfigDataSourceEvent() {
        super("snail_ad_config_data_source", 0);
    }
}
