/*
 * Gson model that groups a list of Condition entries under a single integer conditionType.
 */
package com.game.opsdk.core.abtest.model

import com.google.gson.annotations.SerializedName

data class Boundary(
    @SerializedName("condition")
    val condition: List<Condition>,
    @SerializedName("conditionType")
    val conditionType: Int
)
