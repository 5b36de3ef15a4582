// Stand-in for the LiveKit Android SDK (io.livekit.android): only what Yayin.kt calls. The real SDK
// and its native WebRTC cannot run under Robolectric; see README.md.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
    /** Runs the audio device customizer on a stand-in builder and makes a room. */
    fun create(appContext: Context, options: RoomOptions, overrides: LiveKitOverrides): Room {
        overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(JavaAudioDeviceModule.Builder())
        return Room(appContext, options)
    }
}

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class RoomOptions(
    val adaptiveStream: Boolean,
    val dynacast: Boolean,
    val screenShareTrackCaptureDefaults: LocalVideoTrackOptions,
    val screenShareTrackPublishDefaults: VideoTrackPublishDefaults,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults,
)

class AudioOptions(
    val audioOutputType: AudioType,
    val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null,
    val disableCommunicationModeWorkaround: Boolean = false,
)

sealed class AudioType {
    /**
     * Only the media type exists in this stub, while the LiveKit SDK's AudioType also has call and
     * custom types.
     */
    class MediaAudioType : AudioType()
}
