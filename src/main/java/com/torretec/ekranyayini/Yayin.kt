/*
 * Streams the screen, device audio and microphone to a LiveKit room from one shared object, and
 * exposes the connection state, the viewer list and a user message as state flows. baslat builds
 * the room options, creates the room, starts an event collector and then a start job that connects
 * and publishes the screen share and microphone tracks. The microphone track gets a buffer
 * callback that mixes in device audio. durdur, a failed start and an unexpected disconnect all end
 * in temizle, which cancels both jobs, releases the capturer and room, and resets the state to
 * KAPALI. Coroutines run on a main-dispatcher scope.
 */
package com.torretec.ekranyayini

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.audio.ScreenAudioCapturer
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.AudioTrackPublishOptions
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoCodec
import io.livekit.android.room.track.VideoEncoding

import java.nio.ByteBuffer

import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import livekit.org.webrtc.RtpParameters

/**
 * Ekranı, cihaz sesini ve mikrofonu bir LiveKit odası üzerinden yayımlayan
 * tekil nesne; durum, izleyici listesi ve mesajlar buradan okunur.
 */
object Yayin {

    /**
     * Lifecycle: baslat moves KAPALI to BAGLANIYOR, the start job moves it to ACIK once both
     * tracks are published, and temizle returns either state to KAPALI.
     */
    enum class Durum { KAPALI, BAGLANIYOR, ACIK }

    /**
     * baslat and durdur both check this value, so a second start while connecting or open, and a
     * stop while closed, are ignored.
     */
    val durum = MutableStateFlow(Durum.KAPALI)
    /**
     * Rebuilt by izleyiciGuncelle on join, leave and reconnect, and emptied by temizle.
     */
    val izleyiciler = MutableStateFlow<List<Izleyici>>(emptyList())

    /** Kullanıcıya gösterilen son durum/hata mesajı. */
    val mesaj = MutableStateFlow<String?>(null)

    /**
     * The SupervisorJob keeps the scope usable after one child fails or is cancelled, so later
     * sessions can launch into it again.
     */
    private val kapsam = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The room, the capturer and both jobs belong to the current session only; temizle nulls all
     * of them so the next baslat starts fresh.
     */
    private var oda: Room? = null
    private var sesYakalayici: ScreenAudioCapturer? = null
    private var olayIsi: Job? = null
    private var baslatIsi: Job? = null

    /**
     * Mikrofon açık mı? Ses geri çağrısı bunu başka bir iş parçacığında
     * okuduğu için volatile.
     */
    @Volatile
    var mikrofon = false

    /**
     * Odaya bağlanır; ekran paylaşımını ve mikrofon izini yayımlar, cihaz
     * sesini mikrofon izine karıştırır.
     */
    @SuppressLint("MissingPermission")
    fun baslat(ctx: Context, izinVerisi: Intent, url: String, jeton: String, kalite: Kalite) {
        if (durum.value != Durum.KAPALI) return
        durum.value = Durum.BAGLANIYOR
        mesaj.value = null

        val uyg = ctx.applicationContext
        // Pair of (long edge, short edge) in pixels; see yakalamaBoyutu.
        val (g, y) = yakalamaBoyutu(uyg, kalite.uzunKenar)
        // Screen capture runs at 30 fps at the computed size and is sent as H264 without
        // simulcast, keeping resolution rather than frame size under load. All software audio
        // processing is turned off so device audio passes unaltered.
        val odaSecenek = RoomOptions(
            false,
            true,
            screenShareTrackCaptureDefaults = LocalVideoTrackOptions(
                true,
                captureParams = VideoCaptureParameter(g, y, 30),
            ),
            screenShareTrackPublishDefaults = VideoTrackPublishDefaults(
                videoEncoding = VideoEncoding(kalite.bitHizi, 30),
                simulcast = false,
                videoCodec = VideoCodec.H264.codecName,
                degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION,
            ),
            audioTrackCaptureDefaults = LocalAudioTrackOptions(
                noiseSuppression = false,
                echoCancellation = false,
                autoGainControl = false,
                highPassFilter = false,
                typingNoiseDetection = false,
            ),
            audioTrackPublishDefaults = AudioTrackPublishDefaults(
                128_000,
                false,
                true,
            ),
        )

        // Donanım yankı/gürültü süzgeçleri kapalı, kaynak mikrofon
        val sesGirdi = AudioOptions(
            AudioType.MediaAudioType(),
            javaAudioDeviceModuleCustomizer = { modul ->
                modul.setUseHardwareAcousticEchoCanceler(false)
                modul.setUseHardwareNoiseSuppressor(false)
                modul.setAudioSource(MediaRecorder.AudioSource.MIC)
            },
            disableCommunicationModeWorkaround = true,
        )

        // The room is only created here; connecting happens inside the start job below.
        val yeniOda = LiveKit.create(
            appContext = uyg,
            options = odaSecenek,
            overrides = LiveKitOverrides(audioOptions = sesGirdi),
        )
        oda = yeniOda

        // The collector is launched before the connect, so events raised while connecting are
        // already handled.
        olayIsi = kapsam.launch {
            yeniOda.events.events.collect { e ->
                when (e) {
                    is RoomEvent.ParticipantConnected,
                    is RoomEvent.ParticipantDisconnected -> izleyiciGuncelle()
                    is RoomEvent.Reconnecting -> mesaj.value = "Bağlantı yenileniyor…"
                    is RoomEvent.Reconnected -> {
                        mesaj.value = null
                        izleyiciGuncelle()
                    }
                    is RoomEvent.Disconnected -> if (durum.value != Durum.KAPALI) {
                        mesaj.value = "Bağlantı koptu. Yayını yeniden başlatın."
                        temizle()
                    }
                    else -> Unit
                }
            }
        }

        // Any failure in connect or publish falls into the catch, which reports it and cleans up,
        // so the state never stays at BAGLANIYOR.
        baslatIsi = kapsam.launch {
            try {
                yeniOda.connect(url, jeton)
                val katilimci = yeniOda.localParticipant

                // ekran; paylaşım sistemce durdurulursa yayın da kapanır
                val ekranIz = katilimci.createScreencastTrack(
                    "screen",
                    izinVerisi,
                    katilimci.screenShareTrackCaptureDefaults,
                    null,
                ) { kapsam.launch { durdur() } }
                // The foreground service with its ongoing notification is started before capture
                // begins.
                ekranIz.startForegroundService(
                    notificationId = BILDIRIM_NO,
                    notification = bildirim(uyg),
                )
                ekranIz.startCapture()
                katilimci.publishVideoTrack(
                    track = ekranIz,
                    options = VideoTrackPublishOptions(
                        null,
                        katilimci.screenShareTrackPublishDefaults,
                        Track.Source.SCREEN_SHARE,
                        AKIS,
                    ),
                ).let { acildi ->
                    if (!acildi) {
                        ekranIz.stop()
                        throw IllegalStateException("Ekran paylaşımı açılamadı")
                    }
                }

                // mikrofon
                val mikIz = katilimci.createAudioTrack(
                    name = "microphone",
                    options = katilimci.audioTrackCaptureDefaults,
                )
                katilimci.publishAudioTrack(
                    track = mikIz,
                    options = AudioTrackPublishOptions(
                        null,
                        katilimci.audioTrackPublishDefaults,
                        Track.Source.MICROPHONE,
                        AKIS,
                    ),
                )

                // cihaz sesi yakalama yalnız Android 10 ve üstünde
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The capturer reads audio from the published screen-share track; if that
                    // track is missing it is given null.
                    sesYakalayici = ScreenAudioCapturer.createFromScreenShareTrack(
                        katilimci.getTrackPublication(Track.Source.SCREEN_SHARE)?.track,
                    )
                } else {
                    // Without device audio there is nothing to mix, so the microphone is forced
                    // on; otherwise the mixer would send silence.
                    mesaj.value = "Bu Android sürümünde cihaz sesi gönderilemez (Android 10 gerekir). Yalnız mikrofon kullanılabilir."
                    mikrofon = true
                }
                // Set after the capturer is chosen; on older versions the mixer receives null and
                // passes microphone audio through.
                mikIz.setAudioBufferCallback(SesKaristirici(sesYakalayici))

                durum.value = Durum.ACIK
                izleyiciGuncelle()
            } catch (t: Throwable) {
                // Cancellation comes from temizle cancelling this job; rethrowing it keeps the
                // catch from calling temizle again and showing an error.
                if (t is CancellationException) throw t
                mesaj.value = "Yayın açılamadı: ${t.message ?: t.javaClass.simpleName}"
                temizle()
            }
        }
    }

    fun durdur() {
        if (durum.value == Durum.KAPALI) return
        kapsam.launch {
            try {
                // The buffer callback is removed first so the mixer stops touching buffers before
                // the tracks are turned off. Errors here are swallowed so temizle always runs.
                oda?.localParticipant?.let { k ->
                    (k.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack)
                        ?.setAudioBufferCallback(null)
                    k.setMicrophoneEnabled(false)
                    k.setScreenShareEnabled(false)
                }
            } catch (_: Throwable) {}
            temizle()
        }
    }

    private fun temizle() {
        // The event collector is cancelled first, so the Disconnected event caused by disconnect()
        // below does not show the "connection lost" message or re-enter temizle. A start that is
        // still connecting is cancelled too, so it cannot publish into the released room.
        olayIsi?.cancel()
        olayIsi = null
        baslatIsi?.cancel()
        baslatIsi = null
        // The capturer is released before the room it reads from.
        sesYakalayici?.releaseAudioResources()
        sesYakalayici = null
        oda?.let {
            // Disconnect and release each have their own try, so a failure in one still lets the
            // other run and the fields still get reset.
            try {
                it.disconnect()
            } catch (_: Throwable) {}
            try {
                it.release()
            } catch (_: Throwable) {}
        }
        oda = null
        izleyiciler.value = emptyList()
        // Set last, so KAPALI is seen only after every resource is released and a new baslat can
        // begin cleanly.
        durum.value = Durum.KAPALI
    }

    private fun izleyiciGuncelle() {
        // A missing identity becomes an empty string and a blank name becomes "İzleyici"; the list
        // is sorted by name ignoring case, e.g. "ali", "Bora", "can".
        val liste = oda?.remoteParticipants?.values?.map { k ->
            Izleyici(k.identity?.value ?: "", k.name?.takeIf { it.isNotBlank() } ?: "İzleyici")
        }?.sortedBy { it.ad.lowercase() } ?: emptyList()
        izleyiciler.value = liste
    }

    /**
     * Gerçek ekran boyutundan oranı koruyarak uzun kenarı hedefe indirir;
     * iki kenar da çift sayıya yuvarlanır.
     */
    private fun yakalamaBoyutu(ctx: Context, uzunHedef: Int): Pair<Int, Int> {
        // Real metrics give the full panel size, including system bars.
        val dm = DisplayMetrics()
        (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(dm)
        val enUzun = maxOf(dm.widthPixels, dm.heightPixels)
        val enKisa = minOf(dm.widthPixels, dm.heightPixels)
        // Example with a 1080x2400 screen and a target of 1280: yeniUzun 1280, yeniKisa
        // 1080*1280/2400 = 576, result 1280x576. A target above the long edge keeps the real size.
        // Orientation is dropped, so the pair is always (long, short).
        val yeniUzun = minOf(enUzun, uzunHedef)
        val yeniKisa = (enKisa.toDouble() * yeniUzun / enUzun).roundToInt()
        // Clearing the lowest bit rounds down to an even value, e.g. 607 becomes 606.
        return (yeniUzun and 1.inv()) to (yeniKisa and 1.inv())
    }

    private fun bildirim(ctx: Context): Notification {
        // Runs on every start; creating a channel whose id already exists does not add a second
        // channel.
        val ch = NotificationChannel(KANAL, "Yayın", NotificationManager.IMPORTANCE_LOW)
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        // Tapping the notification opens AnaEkran, and SINGLE_TOP reuses it if it is already on
        // top.
        val bas = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, AnaEkran::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(ctx, KANAL)
            .setSmallIcon(R.drawable.bildirim)
            .setContentTitle("Ekran yayını açık")
            .setContentText("Ekranınız ve cihaz sesi izleyicilere gidiyor")
            .setContentIntent(bas)
            .setOngoing(true)
            .build()
    }

    /**
     * Mikrofon kapalıyken mikrofon örneklerini sıfırlar, ardından cihaz
     * sesini ekran ses yakalayıcısıyla arabelleğe karıştırır.
     */
    private class SesKaristirici(val ekranSesi: ScreenAudioCapturer?) : AudioBufferCallback {
        /**
         * Runs on the audio thread for each microphone buffer and returns a capture time.
         */
        override fun onBuffer(
            buffer: ByteBuffer,
            audioFormat: Int,
            channelCount: Int,
            sampleRate: Int,
            bytesRead: Int,
            captureTimeNs: Long,
        ): Long {
            // When the microphone is off, the whole buffer capacity is zeroed, not only bytesRead,
            // so only device audio remains after mixing.
            if (!mikrofon) {
                // arabelleğin tamamını sıfırla
                for (i in 0 until buffer.capacity()) buffer.put(i, 0)
            }
            // With no capturer, the buffer is left as is and the input capture time is returned.
            return ekranSesi?.onBuffer(buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs)
                ?: captureTimeNs
        }
    }

    /**
     * Notification channel id used by bildirim.
     */
    private const val KANAL = "yayin"
    /**
     * Stream name given to both the screen and the microphone publication.
     */
    private const val AKIS = "yayin"
    /**
     * Notification id for the screen-capture foreground service.
     */
    private const val BILDIRIM_NO = 7
}
