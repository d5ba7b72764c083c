/*
 * Shared, immutable analytics event built through the one-argument AdEvent2 constructor with a
 * fixed name.
 */
package ad.analytics.events;

public final class AfAdRevenueEvent extends AdEvent2 {

    public static final AfAdRevenueEvent INSTANCE = new AfAdRevenueEvent();

    public AfAdRevenueEvent() {
        super("af_sdk_adrevenue");
    }
}
