/*
 * Shared, immutable analytics event built with the one-argument AdEvent2 constructor and a fixed
 * name.
 */
package ad.analytics.events;

public final class AppHarborIncidentEvent extends AdEvent2 {

    public static final AppHarborIncidentEvent INSTANCE = new AppHarborIncidentEvent();

    public AppHarborIncidentEvent() {
        super("adc_appharbr_incident");
    }
}
