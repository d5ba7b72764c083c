/*
 * Shared, immutable analytics event whose only content is its fixed name string, exposed as
 * INSTANCE.
 */
package ad.analytics.events;

public final class AppHarborConfigChangeEvent extends AdEvent2 {

    public static final AppHarborConfigChangeEvent INSTANCE = new AppHarborConfigChangeEvent();

    public AppHarborConfigChangeEvent() {
        super("adc_appharbr_config_change", 0);
    }
}
