/*
 * Android countdown that, when it expires, marks its listener as timed out and then calls the
 * listener's onCountDownOver.
 */
package ad.core;

import android.os.CountDownTimer;

import com.game.opsdk.ad.proxy.BaseProxyListener;

public final class TimeoutTimer extends CountDownTimer {

    public final BaseProxyListener listener;

    public TimeoutTimer(BaseProxyListener listener, long millisInFuture) {
        // Ticks every second, but onTick is empty, so only the finish has an effect.
        super(millisInFuture, 1000L);
        this.listener = listener;
    }

    @Override
    public final void onFinish() {
        // The flag is set before the callback, so the listener already counts as timed out while
        // it handles the countdown's end.
        this.listener.isTimeout().set(true);
        this.listener.onCountDownOver();
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }
}
