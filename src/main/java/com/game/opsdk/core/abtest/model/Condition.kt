/*
 * Gson model that nests a list of ConditionX rules under one integer conditionType.
 */
package com.game.opsdk.core.abtest.model

import com.google.gson.annotations.SerializedName

data class Condition(
    @SerializedName("condition")
    val condition: List<ConditionX>,
    @SerializedName("conditionType")
    val conditionType: Int
)
