// Stand-in for the AppHarbr SDK's configuration (API key, mute flag), built as the project builds it.
package com.appharbr.sdk.configuration

class AHSdkConfiguration private constructor(val apiKey: String, val muteAd: Boolean) {
    class Builder(private val apiKey: String) {
        private var muteAd = false
        fun withMuteAd(muteAd: Boolean) = apply { this.muteAd = muteAd }
        fun build() = AHSdkConfiguration(apiKey, muteAd)
    }
}
