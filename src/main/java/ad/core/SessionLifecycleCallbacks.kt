/*
 * Forwards activity lifecycle events to SessionManager: created, started, resumed, stopped and
 * destroyed each call the matching handle method, while paused and save-state do nothing.
 * SessionManager.initialize builds this object and registers it on the Application.
 */
package ad.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.game.opsdk.utils.log.OpLogUtil

/**
 * Activity生命周期回调，将生命周期事件转发给SessionManager
 *
 * 当用户重新回到APP时，如果超时则由SessionManager生成新的SessionId
 *
 */
class SessionLifecycleCallbacks internal constructor(
    private val sessionManager: SessionManager
) : Application.ActivityLifecycleCallbacks {
    
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        sessionManager.handleActivityCreated(activity)
    }
    
    override fun onActivityStarted(activity: Activity) {
        sessionManager.handleActivityStarted(activity)
    }
    
    override fun onActivityResumed(activity: Activity) {
        sessionManager.handleActivityResumed(activity)
        
    }
    
    /**
     * Pause is not tracked; foreground and background are decided from the start and stop counts
     * instead.
     */
    override fun onActivityPaused(activity: Activity) {

    }
    
    override fun onActivityStopped(activity: Activity) {
        OpLogUtil.d(
            "SessionManager",
            "onActivityStopped: ${activity.javaClass.simpleName}"
        )
        // Only the stop path is guarded: an exception from the manager is logged instead of
        // propagating out of onActivityStopped.
        try {
            sessionManager.handleActivityStopped(activity)
        } catch (e: Exception) {
            OpLogUtil.e("SessionManager", "Error in handleActivityStopped", e)
        }
    }
    
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
    
    override fun onActivityDestroyed(activity: Activity) {
        sessionManager.handleActivityDestroyed(activity)
    }
}
