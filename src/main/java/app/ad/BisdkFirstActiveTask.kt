/*
 * Clears the stored "first_active" flag in OpSPUtils; any exception is logged and not rethrown.
 */
package app.ad

import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 首次激活事件任务。
 */
object BisdkFirstActiveTask {

    fun run() {
        try {
            OpLogUtil.d("BISDKAdapter", "发送首次激活事件...")
            // 清除首次激活标记
            OpSPUtils.getInstance().remove("first_active")
            OpLogUtil.d("BISDKAdapter", " BISDK 客户端和系统事件收集器初始化成功")
        } catch (e: Exception) {
            OpLogUtil.e("BISDKAdapter", "异步初始化系统事件收集器失败", e)
        }
    }
}
