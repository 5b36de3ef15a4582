// Stand-in for the LiveKit Android SDK's participants (io.livekit.android.room.participant); see
// README.md.
package io.livekit.android.room.participant

import android.content.Context
import android.content.Intent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoEncoding
import java.util.concurrent.ConcurrentHashMap
import livekit.org.webrtc.RtpParameters
import org.json.JSONArray
import org.json.JSONObject

class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding,
    val simulcast: Boolean,
    val videoCodec: String,
    val degradationPreference: RtpParameters.DegradationPreference,
)

class AudioTrackPublishDefaults(val audioBitrate: Int, val dtx: Boolean, val red: Boolean)

class VideoTrackPublishOptions(
    val name: String?,
    val base: VideoTrackPublishDefaults,
    val source: Track.Source,
    val stream: String,
)

class AudioTrackPublishOptions(
    val name: String?,
    val base: AudioTrackPublishDefaults,
    val source: Track.Source,
    val stream: String,
)

class TrackPublication(val track: Track, val bitrate: Int? = null)

data class Identity(val value: String)

class RemoteParticipant(val identity: Identity?, val name: String?)

class LocalParticipant(private val context: Context, private val room: Room) {
    private val publications = ConcurrentHashMap<Track.Source, TrackPublication>()

    val screenShareTrackCaptureDefaults get() = room.options.screenShareTrackCaptureDefaults
    val screenShareTrackPublishDefaults get() = room.options.screenShareTrackPublishDefaults
    val audioTrackCaptureDefaults get() = room.options.audioTrackCaptureDefaults
    val audioTrackPublishDefaults get() = room.options.audioTrackPublishDefaults

    /**
     * The projection result, the processor and onStop are ignored here. The SDK builds its screen
     * capturer from the projection data and calls onStop when the projection ends.
     */
    fun createScreencastTrack(
        name: String,
        mediaProjectionPermissionResultData: Intent,
        options: LocalVideoTrackOptions,
        videoProcessor: Any?,
        onStop: () -> Unit,
    ) = LocalScreencastVideoTrack(name, context, options)

    fun createAudioTrack(name: String, options: LocalAudioTrackOptions) = LocalAudioTrack(name, options)

    /** False while the room is not connected. */
    suspend fun publishVideoTrack(track: LocalScreencastVideoTrack, options: VideoTrackPublishOptions): Boolean {
        if (!room.connected) return false
        publications[options.source] = TrackPublication(track, options.base.videoEncoding.maxBitrate)
        return true
    }

    suspend fun publishAudioTrack(track: LocalAudioTrack, options: AudioTrackPublishOptions) {
        publications[options.source] = TrackPublication(track)
        track.start()
    }

    fun getTrackPublication(source: Track.Source) = publications[source]

    /**
     * Enabling does nothing here, while in the SDK it creates and publishes the matching track.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean) = enable(Track.Source.MICROPHONE, enabled)

    suspend fun setScreenShareEnabled(enabled: Boolean) = enable(Track.Source.SCREEN_SHARE, enabled)

    /** The stand-in only turns tracks off: it stops and unpublishes them. */
    private fun enable(source: Track.Source, enabled: Boolean) {
        if (!enabled) publications.remove(source)?.track?.stop()
    }

    /** What is published, as the room server is told on each poll. */
    fun publishedTracks() = JSONArray(publications.map { (source, publication) ->
        val track = publication.track
        JSONObject().put("source", source.name).put("name", track.name).apply {
            if (track is LocalScreencastVideoTrack) {
                put("width", track.options.captureParams.width).put("height", track.options.captureParams.height)
                put("bitrate", publication.bitrate)
            }
            if (track is LocalAudioTrack) put("peak", track.peak)
        }
    })
}
