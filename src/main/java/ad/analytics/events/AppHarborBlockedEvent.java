/*
 * Shared, immutable analytics event identified only by its fixed name string, reused through
 * INSTANCE.
 */
package ad.analytics.events;

public final class AppHarborBlockedEvent extends AdEvent2 {

    public static final AppHarborBlockedEvent INSTANCE = new AppHarborBlockedEvent();

    public AppHarborBlockedEvent() {
        super("adc_appharbr_blocked");
    }
}
