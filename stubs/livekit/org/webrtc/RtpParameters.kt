// Stand-in for the WebRTC class that the LiveKit Android SDK ships (livekit.org.webrtc); see README.md.
package livekit.org.webrtc

class RtpParameters {
    /**
     * Only MAINTAIN_RESOLUTION exists here, while WebRTC's enum also has DISABLED,
     * MAINTAIN_FRAMERATE and BALANCED.
     */
    enum class DegradationPreference { MAINTAIN_RESOLUTION }
}
