/*
 * Shared, immutable analytics event whose only data is the constant name passed to AdEvent2.
 */
package ad.analytics.events;

public final class AppHarborAnalyzedEvent extends AdEvent2 {

    public static final AppHarborAnalyzedEvent INSTANCE = new AppHarborAnalyzedEvent();

    public AppHarborAnalyzedEvent() {
        super("adc_appharbr_analyzed");
    }
}
