package norrelia;

import com.google.android.ump.FormError;

public interface ConsentFormCallback {
    /**
     * Reports whether ads may be requested, along with the consent form error.
     */
    void onConsentFormResult(boolean canRequestAds, FormError formError);
}
