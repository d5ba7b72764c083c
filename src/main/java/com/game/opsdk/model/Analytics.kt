package com.game.opsdk.model

/** The "analytics" part of the base config. */
class Analytics
