/*
 * Starts an asynchronous flush of the shared analytics client on the IO dispatcher, or logs a
 * warning and skips it when AnalyticsHolder.client is null.
 */
package app.ad

import app.abtest.AnalyticsHolder
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * BISDK 刷新任务。
 */
object BisdkFlushTask {

    fun flush() {
        flushBisdkData()
    }

    private fun flushBisdkData() {
        try {
            OpLogUtil.d("BISDKAdapter", "Flushing data to BISDK...")
            val client = AnalyticsHolder.client
            if (client == null) {
                OpLogUtil.w("BISHKEK", "BISDK not initialized, skipping flushAsync")
            } else {
                // 在 IO 线程异步刷新
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        client.flush()
                    } catch (e: Exception) {
                        OpLogUtil.e("BISDKAdapter", "Failed to flush data to BISDK", e)
                    }
                }
            }
            OpLogUtil.d("BISDKAdapter", "Data flushed to BISDK successfully")
        } catch (e: Exception) {
            OpLogUtil.e("BISDKAdapter", "Failed to flush data to BISDK", e)
        }
    }
}
