// Stand-in for AppLovin MAX's privacy settings: keeps the consent and do-not-sell flags it is given
// in hasUserConsent and doNotSell (null until set) for the tests to read.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {

    public static volatile Boolean hasUserConsent;
    public static volatile Boolean doNotSell;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        AppLovinPrivacySettings.doNotSell = doNotSell;
    }
}
