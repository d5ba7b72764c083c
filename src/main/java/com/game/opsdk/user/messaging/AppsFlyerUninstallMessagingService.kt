/*
 * Firebase Messaging service that supports AppsFlyer uninstall measurement: it silently drops
 * AppsFlyer's uninstall-probe pushes and forwards every refreshed FCM token to AppsFlyer. All
 * other messages fall through to the default handling in FirebaseMessagingService.
 */
package com.game.opsdk.user.messaging

import com.appsflyer.AppsFlyerLib
import com.game.opsdk.utils.log.OpLogUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * 接收 FCM 消息与 token 刷新。
 * - AppsFlyer 卸载探测：data 中含 `af-uninstall-tracking` 时静默跳过。
 * - 其他推送：交给父类走默认处理（可按需在业务module覆写）。
 */
class AppsFlyerUninstallMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages whose data map has the af-uninstall-tracking key stop here and never reach the
        // parent handler.
        if (remoteMessage.data.containsKey("af-uninstall-tracking")) {
            OpLogUtil.d("AppsFlyerUninstallFcm", "收到 AppsFlyer 卸载探测推送，静默处理")
            return
        }
        super.onMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        OpLogUtil.d("AppsFlyerUninstallFcm", "onNewToken-> $token")

        val context = applicationContext
        val trimmed = token?.trim().orEmpty()
        // A token that is empty after trimming is not sent to AppsFlyer.
        if (trimmed.isEmpty()) {
            OpLogUtil.w("AppsFlyerUninstall", "FCM token 为空，跳过 updateServerUninstallToken")
            return
        }

        try {
            AppsFlyerLib.getInstance().updateServerUninstallToken(context.applicationContext, trimmed)
            OpLogUtil.d("AppsFlyerUninstall", "已同步 FCM token 至 AppsFlyer（卸载衡量）")
        } catch (e: Exception) {
            OpLogUtil.e("AppsFlyerUninstall", "updateServerUninstallToken 失败", e)
        }
    }
}
