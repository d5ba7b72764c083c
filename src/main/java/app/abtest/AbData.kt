/*
 * Holds the A/B configuration payload that Gson fills from JSON keys blankFlow, experiment, layer,
 * param, positiveFlow and version, where the JSON key param becomes the params property.
 */
package app.abtest

import com.game.opsdk.core.abtest.model.Experiment
import com.game.opsdk.core.abtest.model.Layer
import com.game.opsdk.core.abtest.model.Param
import com.google.gson.annotations.SerializedName

/**
 * A/B测试配置主数据
 */
data class AbData(
    @SerializedName("blankFlow")
    val blankFlow: Int,
    
    /**
     * 实验列表
     */
    @SerializedName("experiment")
    val experiment: List<Experiment>,
    
    /**
     * 层列表
     */
    @SerializedName("layer")
    val layer: List<Layer>,
    
    /**
     * 参数列表
     */
    @SerializedName("param")
    val params: List<Param>,
    
    @SerializedName("positiveFlow")
    val positiveFlow: Int,
    
    /**
     * 配置版本
     */
    @SerializedName("version")
    val version: Int
) {
    /**
     * Replaces the data-class default so the text is labelled OPAbData instead of AbData, while
     * listing the same six fields.
     */
    override fun toString(): String {
        return "OPAbData(blankFlow=$blankFlow, experiment=$experiment, layer=$layer, " +
                "params=$params, positiveFlow=$positiveFlow, version=$version)"
    }
}
