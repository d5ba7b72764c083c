// Stand-in for Google's User Messaging Platform (consent for ads): UserMessagingPlatform,
// ConsentInformation, ConsentRequestParameters, FormError and the listeners passed to them.
// Setting: UserMessagingPlatform.inEea (false by default). In the EEA an info update makes consent
// REQUIRED and privacy options REQUIRED; the consent form is then shown (kept in formsShown) and
// answered, which makes the status OBTAINED. Outside it, both are NOT_REQUIRED and no form shows.
// Setting: UserMessagingPlatform.infoUpdateError, when set, fails each info update with it.
// Callbacks run at once, on the calling thread.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {
    @JvmField var inEea = false
    @JvmField var infoUpdateError: FormError? = null
    /** The one ConsentInformation of the app; a test may replace it to start afresh. */
    @JvmField var consentInformation = ConsentInformation()
    /** Each form shown, in order: "consent" or "privacy_options". */
    @JvmField val formsShown = mutableListOf<String>()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        val info = consentInformation
        if (info.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            formsShown += "consent"
            info.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        }
        listener.onConsentFormDismissed(null)
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        if (consentInformation.privacyOptionsRequirementStatus != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(FormError(3, "Privacy options form is not required."))
            return
        }
        formsShown += "privacy_options"
        listener.onConsentFormDismissed(null)
    }

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

class ConsentInformation {
    var consentStatus = ConsentStatus.UNKNOWN
        internal set
    var privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN
        private set
    val isConsentFormAvailable: Boolean get() = UserMessagingPlatform.inEea
    /** Each ConsentRequestParameters given to requestConsentInfoUpdate. */
    val requests = mutableListOf<ConsentRequestParameters>()

    object ConsentStatus { const val UNKNOWN = 0; const val NOT_REQUIRED = 1; const val REQUIRED = 2; const val OBTAINED = 3 }
    object PrivacyOptionsRequirementStatus { const val UNKNOWN = 0; const val NOT_REQUIRED = 1; const val REQUIRED = 2 }

    fun canRequestAds(): Boolean =
        consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        requests += params
        UserMessagingPlatform.infoUpdateError?.let { onFailure.onConsentInfoUpdateFailure(it); return }
        val eea = UserMessagingPlatform.inEea
        if (!eea) consentStatus = ConsentStatus.NOT_REQUIRED
        else if (consentStatus != ConsentStatus.OBTAINED) consentStatus = ConsentStatus.REQUIRED
        privacyOptionsRequirementStatus =
            if (eea) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.NOT_REQUIRED
        onSuccess.onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(formError: FormError) }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class FormError(val errorCode: Int, val message: String)
