package ad.analytics.events;

public abstract class AdEvent2 {
    /**
     * Name under which the event is reported; both constructors keep only this.
     */
    public final String eventName;

    public AdEvent2(String eventName) {
        this.eventName = eventName;
    }

    // The int argument is not used.
    public AdEvent2(String eventName, int i) {
        this.eventName = eventName;
    }
}
