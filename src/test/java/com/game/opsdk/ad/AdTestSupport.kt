package com.game.opsdk.ad

import android.os.Looper
import backend.MakerBackend
import com.game.opsdk.ad.provider.max.MaxAdSDK
import com.game.opsdk.core.api.BaseCommonApi
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.unity3d.player.UnityPlayer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Lets main-looper work (50 ms of it a turn) and background answers run until [value] gives non-null. */
fun <T> settleUntil(value: () -> T?): T {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        value()?.let { return it }
        Thread.sleep(50)
    }
    return value() ?: throw AssertionError("not reached in time")
}

/** The result of an "ad.*" request as the game's scripts send it. */
fun adRequest(method: String, params: String = "{}"): JsonObject =
    JsonParser.parseString(BaseCommonApi.handleRequest("""{"requestId":1,"method":"ad.$method","params":$params}"""))
        .asJsonObject.getAsJsonObject("result")

/** Consent completes (the UMP stand-in puts the device outside the EEA), so MAX starts; its startup preload follows. */
fun openAdGate() {
    adRequest("presentPrivacyUpdateForm")
    settleUntil { MaxAdSDK.isInitialized().takeIf { it } }
}

/** The methods of the native callbacks Unity has heard, in order. */
fun unityAdCallbacks(): List<String> = UnityPlayer.sentMessages.filter { it[1] == "OnNativeCallback" }.map { JsonParser.parseString(it[2]).asJsonObject["method"].asString }

/** Points the app at a backend stand-in serving stubs/backend/data with each (old, new) text replaced; gives its data folder. */
fun startBackendWith(vararg edits: Pair<String, String>): Path {
    val data = Files.createTempDirectory("backend")
    for (name in listOf("ab_config.json", "ad_config.json", "grt_config.json")) {
        Files.writeString(data.resolve(name), edits.fold(Files.readString(Paths.get("stubs/backend/data", name))) { text, (old, new) -> text.replace(old, new) })
    }
    System.setProperty("opsdk.backendUrl", MakerBackend.start(0, data, data.resolve("events.jsonl")).baseUrl())
    return data
}
