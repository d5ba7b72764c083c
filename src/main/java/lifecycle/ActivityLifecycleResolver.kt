package lifecycle

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Activity 的 Lifecycle（供 AppHarbr 监控广告使用）；Activity 不是 LifecycleOwner 时为 null
 */
object ActivityLifecycleResolver {
    fun lifecycleOf(activity: Activity): Lifecycle? = (activity as? LifecycleOwner)?.lifecycle
}
