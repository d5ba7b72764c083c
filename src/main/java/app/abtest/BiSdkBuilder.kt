/*
 * Builds an analytics client. build() reads biConfig, creates an EventUploader from its adapter
 * settings, stores the client from BISDKClient.factory in AnalyticsHolder.client, and returns
 * BISDKClient.instance. biConfig is lateinit and must be assigned before build(); otherwise
 * reading it throws, the catch block handles it, and build() returns null.
 */
package app.abtest

import android.content.Context
import analytics2.BISDKClient
import com.game.opsdk.analytic.core.config.BISDKConfig
import com.game.opsdk.utils.log.OpLogUtil
import norrelia.EventUploader

class BiSdkBuilder(private val context:Context) {

    lateinit var biConfig: BISDKConfig

    fun build():BISDKClient?{
        OpLogUtil.d("BISDKBuilder", "🔨 开始构建 BISDK...")
        try {
            OpLogUtil.d("BISDKBuilder", "📞 调用 BISHKEK.initialize()...")
            val config = biConfig
            OpLogUtil.d("BISHKEK", "开始初始化 BISDK（核心方法）")
            // An empty baseUrl skips creating both the uploader and the client, but execution
            // still falls through, so the method returns whatever BISDKClient.instance holds at
            // that point.
            if (config.adapterConfig.baseUrl.isEmpty()) {
                OpLogUtil.e("BISHKEK", " BISDK 初始化失败：baseUrl 为空，跳过初始化")
            } else {
                OpLogUtil.d("BISHKEK", " 创建 HttpTransport...")
                val transport = EventUploader(
                    config.adapterConfig.baseUrl,
                    config.adapterConfig.appId,
                    config.adapterConfig.appSecret,
                    config.adapterConfig.enableDebug
                )
                OpLogUtil.d("BISHKEK", " HttpTransport 创建成功")
                OpLogUtil.d("BISHKEK", "调用 BISDKClient.initialize()...")
                // The factory result goes only into AnalyticsHolder.client; the returned value is
                // read separately from BISDKClient.instance below.
                AnalyticsHolder.client = BISDKClient.factory.getOrCreateClient(context, config, transport)
                OpLogUtil.d("BISHKEK", "BISDK 初始化成功：BISDKClient 实例已创建")
            }

            OpLogUtil.d("BISDKBuilder", "✅ BISHKEK.initialize() 调用完成")

            // 获取构建后的实例
            OpLogUtil.d("BISDKBuilder", "🔍 获取 BISDKClient 实例...")
            val client = BISDKClient.instance
            if (client != null) {
                OpLogUtil.d("BISDKBuilder", "BISDK 构建成功：BISDKClient 实例已获取")
            } else {
                OpLogUtil.e("BISDKBuilder", " 可能的原因：1) BISDKClient.initialize() 内部发生异常 2) 单例模式初始化失败")
            }
            return client
        } catch (e: Exception) {
            // Any Exception, including one from the factory or the uploader constructor, is logged
            // and turned into a null result instead of propagating.
            OpLogUtil.e("BISDKBuilder", " BISDK 构建过程中发生异常", e)
            OpLogUtil.e("BISDKBuilder", "❌ 异常类型: ${e::class.java.simpleName}, 异常消息: ${e.message}")
            e.printStackTrace()
            return null
        }
    }
}
