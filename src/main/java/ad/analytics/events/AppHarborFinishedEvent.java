/*
 * Shared, immutable analytics event that carries nothing but its constant name string.
 */
package ad.analytics.events;

public final class AppHarborFinishedEvent extends AdEvent2 {

    public static final AppHarborFinishedEvent INSTANCE = new AppHarborFinishedEvent();

    public AppHarborFinishedEvent() {
        super("adc_appharbr_finished", 0);
    }
}
