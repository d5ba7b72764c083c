/*
 * Keeps a running USD revenue total as a decimal string in shared preferences, and every read and
 * write is guarded by one lock. accumulate adds positive amounts to it. getCumulativeRevenue
 * returns the total and, when it is positive, clears it to "0". reset writes "0" directly.
 */
package upload;

import com.game.opsdk.utils.OpSPUtils;
import com.game.opsdk.utils.log.OpLogUtil;

import kotlin.text.StringsKt;

/**
 * GRT 用：累计应用内广告收入总额（USD）。
 * 累计值以字符串形式存于 SP key grt_ir_cumulative_usd_revenue。
 */
public final class GrtRevenueTracker {

    private static final String TAG = "GrtRevenue";
    public static final GrtRevenueTracker INSTANCE = new GrtRevenueTracker();

    private static final Object lock = new Object();

    private static final String KEY_GRT_IR_CUMULATIVE_USD_REVENUE = "grt_ir_cumulative_usd_revenue";

    /** 累加单笔 USD 收入；delta<=0 不计入 */
    public static void accumulate(double delta) {
        // Zero and negative amounts are logged and never written.
        if (delta <= 0) {
            OpLogUtil.Companion.d(TAG, "[GRT-IR] accumulate<=0  ，不需要计入");
            return;
        }
        synchronized (lock) {
            OpSPUtils sp = OpSPUtils.Companion.getInstance();
            String raw = sp.getString(KEY_GRT_IR_CUMULATIVE_USD_REVENUE, "0");
            // A missing or unparsable stored value counts as 0, so the new total simply becomes
            // delta instead of failing.
            Double current = raw != null ? StringsKt.toDoubleOrNull(raw) : null;
            double cur = current != null ? current.doubleValue() : 0.0;
            // For example, a stored "1.5" plus a delta of 0.25 is written back as "1.75".
            double sum = cur + delta;
            sp.putString(KEY_GRT_IR_CUMULATIVE_USD_REVENUE, String.valueOf(sum));
            OpLogUtil.Companion.d(TAG, "[GRT-IR] accumulate delta=" + delta + " sum=" + sum);
        }
    }

    /** 将累计收入清零 */
    public static void reset() {
        synchronized (lock) {
            OpSPUtils.Companion.getInstance().putString(KEY_GRT_IR_CUMULATIVE_USD_REVENUE, "0");
            OpLogUtil.Companion.d(TAG, "[GRT-IR] cumulative revenue reset to 0");
        }
    }

    /** 读取当前累计收入（USD）；大于 0 时读取后清零 */
    public static double getCumulativeRevenue() {
        // Reading and clearing happen under one lock, so an accumulate call runs either before the
        // read or after the clear and is never lost between them.
        synchronized (lock) {
            OpSPUtils sp = OpSPUtils.Companion.getInstance();
            String raw = sp.getString(KEY_GRT_IR_CUMULATIVE_USD_REVENUE, "0");
            double v;
            // Empty or unparsable text reads as 0 and is left in storage unchanged, because only a
            // positive value triggers the reset.
            Double d = raw != null && !raw.isEmpty() ? StringsKt.toDoubleOrNull(raw) : null;
            v = d != null ? d.doubleValue() : 0.0;
            if (v > 0.0) {
                // reset takes the same lock again, and Java monitors are reentrant, so this does
                // not deadlock.
                reset();
            }
            return v;
        }
    }
}
