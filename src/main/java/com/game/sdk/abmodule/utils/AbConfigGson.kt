package com.game.sdk.abmodule.utils

import com.game.opsdk.core.abtest.model.Layer
import com.game.sdk.abmodule.model.LayerJsonDeserializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** Reads A/B configs: layers go through [LayerJsonDeserializer], which resolves their buckets. */
object AbConfigGson {
    val gson: Gson = GsonBuilder().registerTypeAdapter(Layer::class.java, LayerJsonDeserializer()).create()
}
