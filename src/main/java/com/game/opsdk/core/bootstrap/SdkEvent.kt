/*
 * Marker type for events published through SdkEventBus.
 */
package com.game.opsdk.core.bootstrap

interface SdkEvent
