/*
 * Holds one replaceable snapshot provider; current() calls it on each read and returns null while
 * none is registered.
 */
package com.game.opsdk.core.contract

object AbSnapshotRegistry {

    data class Snapshot(
        val generation: Int,
        val stable: Boolean,
        val complete: Boolean
    )

    @Volatile
    private var provider: (() -> Snapshot?)? = null

    fun register(provider: () -> Snapshot?) {
        this.provider = provider
    }

    fun unregister() {
        provider = null
    }

    fun current(): Snapshot? = provider?.invoke()
}
