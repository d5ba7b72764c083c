/*
 * Shared, immutable analytics event made through the one-argument AdEvent2 constructor, holding
 * only its fixed name.
 */
package ad.analytics.events;

public final class RewardedAdOpportunityEvent extends AdEvent2 {

    public static final RewardedAdOpportunityEvent INSTANCE = new RewardedAdOpportunityEvent();

    public RewardedAdOpportunityEvent() {
        super("rewarded_ad_opportunity");
    }
}
