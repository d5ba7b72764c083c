/*
 * Holds one ad's type and name with three optional Kotlin callbacks, and passes AppHarbr blocked,
 * incident and analyzed notifications on to them. Each notify method first writes a debug log line
 * tagged OPAdLog that names the ad, then calls its matching callback only when one was supplied.
 * Any of the callbacks may therefore be null.
 */
package app.ad;

import ads.AppHarbrCallback;
import com.game.opsdk.ad.core.AdType;
import com.game.opsdk.utils.log.OpLogUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * 广告事件持有者
 * 管理特定广告实例的事件回调
 */
public final class AdEventHolder implements AppHarbrCallback {
    public final AdType adType;
    public final String adName;
    public final Function1<Boolean, Unit> onBlocked;
    public final Function0<Unit> onIncident;
    public final Function0<Unit> onAnalyzed;

    /**
     * No argument is checked here; a null adType or adName only shows up as "null" in the log
     * text.
     */
    public AdEventHolder(AdType adType, String adName, Function1<Boolean, Unit> onBlocked,
            Function0<Unit> onIncident, Function0<Unit> onAnalyzed) {
        this.adType = adType;
        this.adName = adName;
        this.onBlocked = onBlocked;
        this.onIncident = onIncident;
        this.onAnalyzed = onAnalyzed;
    }

    /**
     * isLoadNewAd goes unchanged to onBlocked, and the holder does nothing else with it.
     */
    public final void notifyBlocked(boolean isLoadNewAd) {
        OpLogUtil.Companion.d(
                "OPAdLog",
                "onAdBlocked -> AppHarbr 拦截 " + adType + " 广告: " + adName + ", 是否加载新广告: " + isLoadNewAd);
        if (onBlocked != null) {
            onBlocked.invoke(isLoadNewAd);
        }
    }

    public final void notifyIncident() {
        OpLogUtil.Companion.d("OPAdLog", "onAdIncident -> AppHarbr 事件   " + adType + " 广告: " + adName);
        if (onIncident != null) {
            onIncident.invoke();
        }
    }

    public final void notifyAnalyzed() {
        OpLogUtil.Companion.d("OPAdLog", "onAdAnalyzed ->AppHarbr 分析完成  " + adType + " 广告: " + adName);
        if (onAnalyzed != null) {
            onAnalyzed.invoke();
        }
    }
}
