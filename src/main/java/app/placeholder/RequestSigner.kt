/*
 * Passes a request body to ClientSignatureUtil and returns the map it produces unchanged.
 */
package app.placeholder

import com.game.opsdk.network.util.ClientSignatureUtil

object RequestSigner {
    fun signRequest(requestBody: String): Map<String, String> {
        return ClientSignatureUtil.generateClientSignature(requestBody)
    }
}
