// Stand-in for the LiveKit WebRTC audio device (livekit.org.webrtc.audio); see README.md.
package livekit.org.webrtc.audio

/**
 * Unlike WebRTC, this stub has no builder(context) factory or createAudioDeviceModule, and its
 * Builder has a public no-argument constructor.
 */
class JavaAudioDeviceModule {
    /** There is no device here, so its settings change nothing. */
    class Builder {
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = this
        fun setUseHardwareNoiseSuppressor(use: Boolean) = this
        fun setAudioSource(source: Int) = this
    }
}
