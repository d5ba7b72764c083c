package app.ad

import com.unity3d.player.UnityPlayer

/** Hands the SDK's JSON callbacks to the game's bridge object in Unity. */
object UnityBridge {
    const val GAME_OBJECT = "BaseCommonApi"
    const val METHOD_NATIVE_CALLBACK = "OnNativeCallback"
    const val METHOD_CALLBACK_RECEIVED = "OnCallbackReceived"

    fun sendNativeCallback(jsonData: String) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD_NATIVE_CALLBACK, jsonData)
    }

    fun sendCallbackReceived(jsonData: String) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD_CALLBACK_RECEIVED, jsonData)
    }
}
