package ad.analytics.data;

/** The object {@link AnalyticsStore#lock} holds, for callers that synchronise on the store. */
public final class AnalyticsStoreCompanion {
}
