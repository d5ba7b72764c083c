/*
 * Shared, immutable analytics event whose only state is the constant name string, exposed as a
 * single reusable INSTANCE.
 */
package ad.analytics.events;

public final class RewardedCallbackReceivedEvent extends AdEvent2 {

    public static final RewardedCallbackReceivedEvent INSTANCE = new RewardedCallbackReceivedEvent();

    public RewardedCallbackReceivedEvent() {
        super("snail_ad_rewarded_callback_received", 0);
    }
}
