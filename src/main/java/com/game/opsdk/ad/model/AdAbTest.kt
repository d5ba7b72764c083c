/*
 * Gson model of the ad A/B test block: experiment, layer and param lists read from JSON keys of
 * those names.
 */
package com.game.opsdk.ad.model

import com.game.opsdk.core.abtest.model.Experiment
import com.game.opsdk.core.abtest.model.Layer
import com.game.opsdk.core.abtest.model.Param
import com.google.gson.annotations.SerializedName

data class AdAbTest(
    @SerializedName("experiment")
    val experiment: List<Experiment>,
    @SerializedName("layer")
    val layer: List<Layer>,
    @SerializedName("param")
    val param: List<Param>
)
