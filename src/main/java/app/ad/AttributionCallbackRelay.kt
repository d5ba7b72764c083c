/*
 * Forwards attribution SDK init results to UserAttribution. On success it flushes queued events
 * before notifying initListener; on failure it only forwards the error. A null listener is
 * skipped.
 */
package app.ad

import app.abtest.AttributionListener

/**
 * 归因回调转发器
 *
 * 职责：监听归因 SDK 的初始化结果，转发给 [UserAttribution.initListener]。
 */
class AttributionCallbackRelay : AttributionListener {

    override fun onAttributionInitSuccess() {
        // 1.处理待上报的事件
        UserAttribution.flushPendingEvents()

        // 2.转发归因初始化成功回调
        UserAttribution.initListener?.onAttributionInitSuccess()
    }

    override fun onAttributionInitFailed(error: String) {
        // 归因初始化失败，转发回调给 app 层
        UserAttribution.initListener?.onAttributionInitFailed(error)
    }

}
