package norrelia;

import com.google.android.ump.FormError;

public interface ConsentFormCallback {
    /**
     * Reports whether the result comes from the consent info update (true) or from the consent
     * form (false), along with its error.
     */
    void onConsentFormResult(boolean isInfoUpdate, FormError formError);
}
