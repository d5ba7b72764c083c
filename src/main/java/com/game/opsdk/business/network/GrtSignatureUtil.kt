/*
 * Forwards to ClientSignatureUtil, returning the signature headers it builds for the JSON string.
 */
package com.game.opsdk.business.network

import com.game.opsdk.network.util.ClientSignatureUtil

object GrtSignatureUtil {
    fun generateClientSignature(jsonStr: String): Map<String, String> {
        return ClientSignatureUtil.generateClientSignature(jsonStr)
    }
}
