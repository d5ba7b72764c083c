package com.game.opsdk.core.config

import android.content.Context
import com.game.opsdk.model.BaseConfigCollection
import com.game.opsdk.utils.GsonUtil
import java.io.FileNotFoundException

/** Reads the base config that ships in the app's assets. */
object ConfigLoader {
    const val BASE_CONFIG_FILE = "op_sdk_base_config.json"

    fun loadConfig(context: Context): BaseConfigCollection? {
        val json = readAsset(context, BASE_CONFIG_FILE) ?: return null
        return GsonUtil.gson.fromJson(json, BaseConfigCollection::class.java)
    }

    /** The asset's text, or null when there is no such asset. */
    fun readAsset(context: Context, fileName: String): String? = try {
        context.assets.open(fileName).bufferedReader().use { it.readText() }
    } catch (e: FileNotFoundException) {
        null
    }
}
