/*
 * A single-method callback that takes the base config; a lambda can implement it.
 */
package com.game.opsdk.core.config

import com.game.opsdk.model.BaseConfigCollection

fun interface ConfigInitializedListener {
    fun onConfigInitialized(config: BaseConfigCollection)
}
