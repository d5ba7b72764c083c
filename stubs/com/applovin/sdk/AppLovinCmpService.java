// Stand-in for AppLovin MAX's CMP (consent form) service: there is no form to show, so showing it
// to an existing user counts the call in formsShown and answers the listener on the main looper with
// no error, as when the user closes the form.
package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinCmpService {

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    public volatile int formsShown;

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        formsShown++;
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(null));
    }
}
