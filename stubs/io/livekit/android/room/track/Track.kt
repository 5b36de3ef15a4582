// Stand-in for the LiveKit Android SDK's local tracks (io.livekit.android.room.track); see README.md.
package io.livekit.android.room.track

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioFormat
import io.livekit.android.audio.AudioBufferCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

abstract class Track(val name: String) {
    /**
     * The SDK's Source also has CAMERA and UNKNOWN, but only these two exist here.
     */
    enum class Source { SCREEN_SHARE, MICROPHONE }

    open fun stop() {}
}

class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

/**
 * Only H264 exists here, while the SDK's VideoCodec also lists VP8, VP9 and AV1.
 */
enum class VideoCodec(val codecName: String) { H264("h264") }

class LocalVideoTrackOptions(val isScreencast: Boolean, val captureParams: VideoCaptureParameter)

class LocalAudioTrackOptions(
    val noiseSuppression: Boolean,
    val echoCancellation: Boolean,
    val autoGainControl: Boolean,
    val highPassFilter: Boolean,
    val typingNoiseDetection: Boolean,
)

/** The screen track. Its foreground notification stands in for the capture service. */
class LocalScreencastVideoTrack(
    name: String,
    private val context: Context,
    val options: LocalVideoTrackOptions,
) : Track(name) {
    private var notificationId: Int? = null

    fun startForegroundService(notificationId: Int, notification: Notification) {
        context.getSystemService(NotificationManager::class.java).notify(notificationId, notification)
        this.notificationId = notificationId
    }

    /** There is no screen to read here: the track carries its capture size only. */
    fun startCapture() {}

    override fun stop() {
        notificationId?.let { context.getSystemService(NotificationManager::class.java).cancel(it) }
        notificationId = null
    }
}

/**
 * The microphone track. Once published, an audio thread stands in for the audio device: every
 * 10 ms a buffer of 16-bit PCM from a stand-in microphone (a plain tone) goes through the buffer
 * callback, and the peak of what comes out is kept for the room server.
 */
class LocalAudioTrack(name: String, val options: LocalAudioTrackOptions) : Track(name) {
    @Volatile
    private var callback: AudioBufferCallback? = null

    @Volatile
    var peak = 0
        private set
    private var audio: Thread? = null

    fun setAudioBufferCallback(callback: AudioBufferCallback?) {
        this.callback = callback
    }

    fun start() {
        if (audio != null) return
        audio = thread(isDaemon = true, name = "audio") {
            val buffer = ByteBuffer.allocateDirect(SAMPLES * 2).order(ByteOrder.nativeOrder())
            var sample = 0L
            try {
                while (true) {
                    for (i in 0 until SAMPLES) {
                        val tone = 8000 * sin(2 * PI * 440 * (sample + i) / RATE)
                        buffer.putShort(i * 2, tone.toInt().toShort())
                    }
                    sample += SAMPLES
                    callback?.onBuffer(buffer, AudioFormat.ENCODING_PCM_16BIT, 1, RATE, SAMPLES * 2, System.nanoTime())
                    peak = (0 until SAMPLES).maxOf { abs(buffer.getShort(it * 2).toInt()) }
                    Thread.sleep(10)
                }
            } catch (_: InterruptedException) {}
        }
    }

    override fun stop() {
        audio?.interrupt()
        audio = null
    }

    private companion object {
        const val RATE = 48_000
        const val SAMPLES = RATE / 100
    }
}
