package com.game.opsdk.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** Callers use both the property and the getter form, so each Gson has both. */
object GsonUtil {
    @get:JvmName("gsonValue")
    val gson: Gson = GsonBuilder().serializeNulls().create()

    @get:JvmName("gsonWithoutNullsValue")
    val gsonWithoutNulls: Gson = Gson()

    @get:JvmName("prettyGsonValue")
    val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()

    fun getGson(): Gson = gson
    fun getGsonWithoutNulls(): Gson = gsonWithoutNulls
    fun getPrettyGson(): Gson = prettyGson
}
