/*
 * Wraps a mutable duid string, which Gson maps to the key duid, and compares and hashes it by
 * value.
 */
package app.abtest

import com.google.gson.annotations.SerializedName

/**
 * DUID数据
 */
class DuIdData(duId: String = "") {

    @SerializedName("duid")
    var duid: String = duId

    /**
     * 判等：按 [duid] 值比较，而不是引用。
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DuIdData) return false
        return duid == other.duid
    }

    /**
     * duid is a var, so changing it while the object sits in a hash-based collection breaks
     * lookups.
     */
    override fun hashCode(): Int = duid.hashCode()

    override fun toString(): String {
        return "DuIdData(duId=$duid)"
    }
}
