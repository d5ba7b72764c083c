/*
 * Declares an empty marker interface with no methods or constants.
 */
package ad.analytics.config;

public interface ReservedMarker {
}
