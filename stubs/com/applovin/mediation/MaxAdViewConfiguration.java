// Stand-in for AppLovin MAX's ad view configuration: the adaptive type, as built.
package com.applovin.mediation;

/**
 * Keeps the adaptive type the builder was given; it stays null if none was set.
 */
public final class MaxAdViewConfiguration {

    public enum AdaptiveType { ANCHORED }

    public final AdaptiveType adaptiveType;

    private MaxAdViewConfiguration(AdaptiveType adaptiveType) {
        this.adaptiveType = adaptiveType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AdaptiveType adaptiveType;

        public Builder setAdaptiveType(AdaptiveType adaptiveType) {
            this.adaptiveType = adaptiveType;
            return this;
        }

        public MaxAdViewConfiguration build() {
            return new MaxAdViewConfiguration(adaptiveType);
        }
    }
}
