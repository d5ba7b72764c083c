/*
 * Lazily creates the single SessionManager with double-checked locking on SessionManager.Companion
 * and returns it.
 */
package ad.core;

public final class SingletonAccess {

    public final SessionManager getInstance() {
        SessionManager instance = SessionManager.instance;
        if (instance == null) {
            synchronized (SessionManager.Companion) {
                // The field is read again under the lock, so a thread that lost the race returns
                // the instance the winner stored instead of building another.
                instance = SessionManager.instance;
                if (instance == null) {
                    instance = new SessionManager();
                    SessionManager.instance = instance;
                }
            }
        }
        return instance;
    }
}
