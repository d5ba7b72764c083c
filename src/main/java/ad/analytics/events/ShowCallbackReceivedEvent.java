/*
 * Shared, immutable analytics event that carries only its fixed name string, reused through the
 * INSTANCE field.
 */
package ad.analytics.events;

public final class ShowCallbackReceivedEvent extends AdEvent2 {

    public static final ShowCallbackReceivedEvent INSTANCE = new ShowCallbackReceivedEvent();

    public ShowCallbackReceivedEvent() {
        super("snail_ad_show_callback_received", 0);
    }
}
