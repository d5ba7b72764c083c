package norrelia

import android.app.Application
import com.game.opsdk.ad.provider.max.MaxAdSDK
import com.game.opsdk.utils.ContextHolder
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.log.OpLogUtil
import java.util.Locale

/**
 * Brazil consent integration state.
 * Tracks the "has Brazil consent been asked" result, uses the device country code to determine Brazil, and forwards consent to MAX with setHasUserConsent.
 */
internal object BrazilConsent {

    /** Whether the Brazil consent flow is enabled (default false, backward compatible). */
    @Volatile
    var brazilFlowEnabled: Boolean = false

    /** Whether the Brazil consent prompt has been shown. */
    @Volatile
    var brazilAnswered: Boolean = false

    /** Consent value forwarded to MAX. */
    @Volatile
    var brazilConsentValue: Boolean = false

    /** Whether a Brazil consent decision has been made. */
    @Volatile
    var brazilConsented: Boolean = false

    /** Whether the UMP / EEA flow has completed. */
    @Volatile
    var umpCompleted: Boolean = false

    /** UMP result: canRequestAds. */
    @Volatile
    var umpCanRequestAds: Boolean = false

    /**
     * Receive the result of hasBrazilConsentBeenAsked.
     * @param shown whether the Brazil consent prompt has been shown (hasBrazilConsentBeenAsked)
     * @param consented whether the user agreed (hasUserBrazilConsent)
     * @return whether the device country is Brazil
     */
    fun onBrazilConsentAsked(shown: Boolean, consented: Boolean): Boolean {
        brazilFlowEnabled = true
        brazilAnswered = shown
        brazilConsented = shown
        brazilConsentValue = consented
        OpLogUtil.d(TAG, "[BrazilConsent] hasBrazilConsentBeenAsked shown=$shown consented=$consented")
        // The consent value goes to MAX only when the prompt was shown. When it was not shown, MAX
        // is left untouched.
        if (shown) applyConsent()
        // The result depends only on the device country, never on the two arguments.
        return isBrazil()
    }

    /** Whether the current device country is Brazil (BR). */
    fun isBrazil(): Boolean {
        // Trimming and uppercasing with Locale.US lets " br" match. It also keeps locale-specific
        // case rules, such as Turkish dotted i, from changing the code.
        val cc = DeviceUtils.getDeviceCountry().trim().uppercase(Locale.US)
        val result = cc == "BR"
        OpLogUtil.d(TAG, "[BrazilConsent] isBrazil country=$cc brazil=$result")
        return result
    }

    /**
     * Whether it can be told to the outer layer "can load ads".
     * Non-Brazil users: determined only by the UMP flow (backward compatible).
     * Brazil users: must wait for the Brazil consent flow to be answered and agreed.
     */
    fun shouldNotifyCanLoadAd(): Boolean {
        // UMP completion gates every user, Brazilian ones included. umpCanRequestAds is not
        // consulted here.
        if (!umpCompleted) {
            OpLogUtil.d(TAG, "[BrazilConsent] shouldNotifyCanLoadAd=false：UMP 未完成")
            return false
        }

        // This stays false until one of the Brazil callbacks runs. Until then UMP alone decides.
        if (!brazilFlowEnabled) {
            OpLogUtil.d(TAG, "[BrazilConsent] shouldNotifyCanLoadAd=true：未启用巴西同意流，沿用旧版")
            return true
        }

        // With the flow enabled, non-Brazil devices pass as soon as UMP is done.
        val isBr = isBrazil()
        val result = if (isBr) {
            brazilAnswered && brazilConsented
        } else {
            true
        }
        if (!result) {
            OpLogUtil.d(TAG, "[BrazilConsent] shouldNotifyCanLoadAd=false：巴西用户等待 consent shown=$brazilAnswered made=$brazilConsented")
        }
        return result
    }

    /**
     * Records the user's answer to the Brazil consent prompt and applies it to MAX.
     */
    fun onUserBrazilConsentResult(userConsented: Boolean) {
        OpLogUtil.d(TAG, "[BrazilConsent] userBrazilConsentResult consented=$userConsented")
        brazilFlowEnabled = true
        brazilAnswered = true
        // This flag records that a decision exists, not what it was. The user's actual choice is
        // kept in brazilConsentValue.
        brazilConsented = true
        brazilConsentValue = userConsented
        applyConsent()
    }

    /** Mark UMP completed, with the result of whether ad loading is allowed. */
    fun onUmpFlowCompleted(canRequestAds: Boolean) {
        umpCompleted = true
        umpCanRequestAds = canRequestAds
        OpLogUtil.d(TAG, "[BrazilConsent] onUmpFlowCompleted canRequestAds=$canRequestAds")
    }

    /**
     * Writes the consent to MAX on init.
     * Brazilian users get the value obtained from the flow; when UMP did not allow ad requests, false is written.
     */
    fun applyOnInit(ctx: Application) {
        // The Brazil branch takes precedence. A Brazilian user who has not answered gets nothing
        // written, not even the UMP refusal below.
        if (brazilFlowEnabled && isBrazil()) {
            if (!brazilAnswered) {
                OpLogUtil.d(TAG, "[BrazilConsent] applyOnInit 跳过：巴西用户尚未拿到同意结果")
                return
            }
            MaxAdSDK.setHasUserConsent(ctx, brazilConsentValue)
            OpLogUtil.d(TAG, "[BrazilConsent] applyOnInit Brazil setHasUserConsent=$brazilConsentValue")
        } else if (umpCompleted && !umpCanRequestAds) {
            // UMP finished without allowing ad requests: withhold consent from MAX.
            MaxAdSDK.setHasUserConsent(ctx, false)
            OpLogUtil.d(TAG, "[BrazilConsent] applyOnInit EEA refused setHasUserConsent=false")
        }
    }

    /** Apply Brazil consent to MAX right away (Brazilian users only). */
    fun applyConsent() {
        // Non-Brazil devices never get a value written here.
        if (!isBrazil()) return
        val ctx = ContextHolder.getApplication()
        // Without an Application the write is skipped, but the value stays stored, so applyOnInit
        // can still write it later.
        if (ctx == null) {
            OpLogUtil.w(TAG, "[BrazilConsent] applyConsent 跳过：context 不可用")
            return
        }
        MaxAdSDK.setHasUserConsent(ctx, brazilConsentValue)
        OpLogUtil.d(TAG, "[BrazilConsent] applyConsent setHasUserConsent=$brazilConsentValue")
    }

    private const val TAG = "OPAdLog"
}
