/*
 * Wraps an optional Boolean callback in an AdEventForwarder as AdListener.
 */
package com.game.opsdk.ad.core

import app.placeholder.AdEventForwarder

object AdListenerFactory {
    fun create(userListener: ((Boolean) -> Unit)? = null): AdListener = AdEventForwarder(userListener)
}
