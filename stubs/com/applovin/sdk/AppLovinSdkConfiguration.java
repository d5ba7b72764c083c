// Stand-in for AppLovin MAX's SDK configuration, made when initialize completes. Settings (public
// static): userCountry (default: the device locale's country) and userGeography (default UNKNOWN; a
// test sets GDPR to have the privacy options required); each configuration takes them when made.
package com.applovin.sdk;

import java.util.Locale;

public final class AppLovinSdkConfiguration {

    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    public static volatile String userCountry = Locale.getDefault().getCountry();
    public static volatile ConsentFlowUserGeography userGeography = ConsentFlowUserGeography.UNKNOWN;

    private final String countryCode = userCountry;
    private final ConsentFlowUserGeography consentFlowUserGeography = userGeography;

    AppLovinSdkConfiguration() {
    }

    public String getCountryCode() {
        return countryCode;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return consentFlowUserGeography;
    }
}
