/*
 * Describes one experiment record read from JSON by Gson. It links the experiment's id, key and
 * layer to an optional Boundary of conditions and a list of Tag entries, alongside value-type and
 * version fields.
 */
package com.game.opsdk.core.abtest.model

import com.google.gson.annotations.SerializedName

data class Experiment(
    @SerializedName("boundary")
    val boundary: Boundary?,
    @SerializedName("expId")
    val expId: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("layerId")
    val layerId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("tag")
    val tag: List<Tag>,
    @SerializedName("valueType")
    val valueType: String = "",
    @SerializedName("version")
    val version: Int = 0,
    @SerializedName("isPreTint")
    val isPreTint: Int = 0,

    @SerializedName("expSchemaVer")
    val expSchemaVer: Int = 1
)
