package norrelia

import com.game.opsdk.analytic.core.model.EventBundle
import com.game.opsdk.network.api.OPNetworkApi
import com.game.opsdk.network.config.NetworkConfig
import com.game.opsdk.utils.GsonUtil

/**
 * Creates a signed OPNetworkApi instance with timeouts, used to upload events.
 */
internal class EventUploader(
    baseUrl: String,
    apiKey: String,
    appSecret: String,
    releaseGl: Boolean,
) : UploaderContract {
    /**
     * Timeouts are in milliseconds: 10 s connect, 15 s read, 10 s write. Requests are signed with
     * apiKey and appSecret.
     */
    private val networkApi = OPNetworkApi.createWithSignature(
        NetworkConfig(connectTimeoutMs = 10000,
            readTimeoutMs = 15000,
            writeTimeoutMs = 10000,
            enableLogging = true,
            releaseGl = releaseGl,
            enableSignature = true,
            apiKey = apiKey,
            appSecret = appSecret)
    )
    private val endpointUrl = (if ("://" in baseUrl) baseUrl.trimEnd('/') else "https://${baseUrl.trimEnd('/')}") + "/stats/v1/event/upload"

    /** POSTs the bundle as JSON; only a reply with code 200 counts as uploaded. */
    override suspend fun upload(bundle: EventBundle): UploadResult {
        val result = networkApi.postJson(endpointUrl, GsonUtil.gson.toJson(bundle))
        return if (result.isSuccess()) UploadSuccess else UploadFailure("${result.code} ${result.msg}")
    }
}
