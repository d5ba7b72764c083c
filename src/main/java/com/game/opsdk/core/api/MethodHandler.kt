package com.game.opsdk.core.api

/** A module's handler for the "module.method" requests that [BaseCommonApi] routes to it. */
interface MethodHandler {
    fun getModuleName(): String
    fun getSupportedMethods(): List<String>
    fun handle(method: String, params: Map<String, Any?>?): Any?
}
