// Stand-in for AppLovin MAX's SDK object (com.applovin.sdk.AppLovinSdk): one instance per app, with
// its settings, event service and CMP service. initialize answers its listener on the main looper, as
// the real SDK answers asynchronously, with a configuration made from AppLovinSdkConfiguration's
// settings (null before that). processDeepLink keeps each Uri in processedDeepLinks and
// showMediationDebugger counts its calls in mediationDebuggerShown, for the tests to read.
package com.applovin.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static volatile AppLovinSdk instance;

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinEventService eventService = new AppLovinEventService();
    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    private volatile AppLovinSdkConfiguration configuration;

    public final List<Uri> processedDeepLinks = new CopyOnWriteArrayList<>();
    public volatile int mediationDebuggerShown;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    /** The app's instance; a new app (as each Robolectric test has) gets a new one. */
    public static synchronized AppLovinSdk getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new AppLovinSdk(app);
        }
        return instance;
    }

    /** Stand-in only: the app context, for MaxAdView, which is made without one. */
    public static Context applicationContext() {
        AppLovinSdk sdk = instance;
        return sdk == null ? null : sdk.context;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public void initialize(AppLovinSdkInitializationConfiguration initConfiguration, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            configuration = new AppLovinSdkConfiguration();
            if (listener != null) {
                listener.onSdkInitialized(configuration);
            }
        });
    }

    public void processDeepLink(Uri uri) {
        processedDeepLinks.add(uri);
    }

    public void showMediationDebugger() {
        mediationDebuggerShown++;
    }
}
