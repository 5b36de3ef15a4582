// Stand-in for the LiveKit Android SDK's audio hooks (io.livekit.android.audio); see README.md.
package io.livekit.android.audio

import io.livekit.android.room.track.Track
import java.nio.ByteBuffer

/** Called on the audio thread with each buffer of microphone PCM; returns the capture time. */
interface AudioBufferCallback {
    fun onBuffer(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): Long
}

/** There is no device audio here: it mixes nothing into the buffer. */
class ScreenAudioCapturer private constructor() : AudioBufferCallback {
    override fun onBuffer(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ) = captureTimeNs

    /**
     * This releases nothing here, while the SDK's capturer frees its playback-capture recorder.
     */
    fun releaseAudioResources() {}

    companion object {
        fun createFromScreenShareTrack(track: Track?) = track?.let { ScreenAudioCapturer() }
    }
}
