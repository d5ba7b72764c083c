package com.game.opsdk.ad

import android.os.Looper
import com.game.opsdk.core.api.BaseCommonApi
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Lets main-looper work (50 ms of it a turn) and background answers run until [value] gives non-null. */
fun <T> settleUntil(value: () -> T?): T {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        value()?.let { return it }
        Thread.sleep(50)
    }
    return value() ?: throw AssertionError("not reached in time")
}

/** The result of an "ad.*" request as the game's scripts send it. */
fun adRequest(method: String): JsonObject =
    JsonParser.parseString(BaseCommonApi.handleRequest("""{"requestId":1,"method":"ad.$method"}"""))
        .asJsonObject.getAsJsonObject("result")
