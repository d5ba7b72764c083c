/*
 * Returns the shared GlobalEventParam, creating it on first use with double-checked locking: an
 * unlocked read first, then a second check inside a lock on GlobalEventParam.Companion so racing
 * callers here don't both create one.
 */
package ad.analytics.model;

public final class SingletonProvider {
    public final GlobalEventParam getInstance() {
        GlobalEventParam param = GlobalEventParam.instance;
        if (param == null) {
            synchronized (GlobalEventParam.Companion) {
                GlobalEventParam param1 = GlobalEventParam.instance;
                if (param1 == null) {
                    param1 = new GlobalEventParam();
                    GlobalEventParam.instance = param1;
                }
                return param1;
            }
        } else {
            return param;
        }
    }
}
