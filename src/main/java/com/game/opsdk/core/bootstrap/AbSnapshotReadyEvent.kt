/*
 * Immutable event carrying an AB snapshot's generation, stable and complete flags.
 */
package com.game.opsdk.core.bootstrap

data class AbSnapshotReadyEvent(
    val generation: Int,
    val stable: Boolean,
    val complete: Boolean
) : SdkEvent
