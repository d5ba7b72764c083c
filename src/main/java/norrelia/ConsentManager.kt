/*
 * Wraps Google's User Messaging Platform for one Application. It lazily obtains the
 * ConsentInformation, refreshes it with requestConsentInfo, and then loads and shows the consent
 * form when the SDK decides one is needed. On success, control passes from requestConsentInfo
 * through onConsentInfoUpdated and showConsentFormIfRequired to onConsentFormDismissed; on failure
 * it goes to onConsentInfoFailed. On both paths callbackResult runs before the ConsentFormCallback
 * is told the outcome, with true marking a failed info update and false a form result. The
 * companion instance is a shared slot that this class never fills itself.
 */
package norrelia

import android.app.Activity
import android.app.Application
import android.content.Context
import com.game.opsdk.utils.log.OpLogUtil
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class ConsentManager(application: Application) {

    private val context: Context = application
    /**
     * Kotlin's default lazy mode is synchronized, so concurrent first calls still create a single
     * ConsentInformation, and nothing is created until getConsentInformation is first called.
     */
    private val consentInfoLazy = lazy { createConsentInformation() }
    private val logTag = "UserMessagingPlatform"

    companion object {
        /**
         * Volatile makes a write from one thread visible to readers on others.
         */
        @Volatile
        var instance: ConsentManager? = null
    }

    private fun createConsentInformation(): ConsentInformation {
        return UserMessagingPlatform.getConsentInformation(context)
    }

    fun getConsentInformation(): ConsentInformation {
        return consentInfoLazy.value
    }

    /**
     * Maps REQUIRED or OBTAINED to true and NOT_REQUIRED to false; any other status falls back to
     * the privacy-options requirement.
     */
    fun isPrivacyOptionsRequired(): Boolean {
        return when (getConsentInformation().consentStatus) {
            ConsentInformation.ConsentStatus.REQUIRED,
            ConsentInformation.ConsentStatus.OBTAINED -> true
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> false
            else -> {
                // Example: a status of UNKNOWN, as before any update, combined with a REQUIRED
                // privacy-options status gives true.
                getConsentInformation().privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            }
        }
    }

    /**
     * The refresh is asynchronous and finishes through exactly one of the two lambdas below; the
     * activity is kept so the form can be shown from it afterwards.
     */
    fun requestConsentInfo(
        activity: Activity,
        onConsentGatheringCompleteListener: ConsentFormCallback,
        callbackResult: () -> Unit
    ) {
        val params = ConsentRequestParameters.Builder().build()
        OpLogUtil.d(logTag, "开始请求同意信息")
        OpLogUtil.d(logTag, " 是否是欧盟国家： "+isPrivacyOptionsRequired())
        OpLogUtil.d(logTag, " 是否是欧盟国家 isConsentFormAvailable ： "+getConsentInformation().isConsentFormAvailable)
        getConsentInformation().requestConsentInfoUpdate(
            activity,
            params,
            {
                // Here this is the enclosing ConsentManager, because a Kotlin lambda has no
                // receiver of its own.
                onConsentInfoUpdated(this,callbackResult,activity, onConsentGatheringCompleteListener)

            },
            {
                onConsentInfoFailed(callbackResult,this,onConsentGatheringCompleteListener, it)
            }
        )
    }

    private fun onConsentInfoUpdated(
        manager: ConsentManager,
        callbackResult: () -> Unit,
        activity: Activity,
        listener: ConsentFormCallback
    ) {
        OpLogUtil.d(manager.logTag, "同意信息更新成功，检查是否需要显示表单")
        OpLogUtil.d(manager.logTag, "同意信息更新成功，222 检查是否需要显示表单 = "+manager.getConsentInformation().isConsentFormAvailable)
        OpLogUtil.d(manager.logTag, " 是否是欧盟国家： "+manager.isPrivacyOptionsRequired())
        OpLogUtil.d(manager.logTag, " 是否是欧盟国家isPrivacyOptionsRequired ： "+(manager.getConsentInformation().privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED))
        // Runs before the form step, so the caller hears about a successful refresh without
        // waiting for the user to answer the form.
        callbackResult()
        // When the SDK decides no form is needed, it calls the dismiss callback right away with a
        // null error.
        manager.showConsentFormIfRequired(activity, listener)
        OpLogUtil.d(manager.logTag, " 是否是欧盟国家： "+manager.isPrivacyOptionsRequired())
    }

    private fun onConsentInfoFailed(
        callbackResult: () -> Unit,
        manager: ConsentManager,
        listener: ConsentFormCallback,
        error: FormError
    ) {
        // Called first, in the same order as on the success path, so callers see callbackResult
        // before the listener on both paths.
        callbackResult()
        OpLogUtil.e(manager.logTag, "同意信息更新失败")
        listener.onConsentFormResult(true, error)
    }

    fun showConsentFormIfRequired(
        activity: Activity,
        listener: ConsentFormCallback
    ) {
        OpLogUtil.d(logTag, "检查是否需要显示表单,调用表单")
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity
        ) {
            onConsentFormDismissed(this, listener,it)
        }
        OpLogUtil.d(logTag, "检查是否需要显示表单,调用表单结束")
    }

    private fun onConsentFormDismissed(
        manager: ConsentManager,
        listener: ConsentFormCallback,
        error: FormError?
    ) {
        OpLogUtil.d(manager.logTag, "同意信息更新成功，检查是否需要显示表单")
        // Passing false distinguishes a form outcome from a failed info update; error is null when
        // the form step finished without error.
        listener.onConsentFormResult(false, error)
    }

}
