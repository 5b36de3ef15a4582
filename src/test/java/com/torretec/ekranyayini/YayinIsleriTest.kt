/*
 * Checks live broadcasting end to end against a local Sunucu and the Room classes under
 * io.livekit.android. Room repeatedly posts the published tracks to the server, so izle shows what
 * a viewer gets: izler entries with source, size, bitrate and peak. Each test grants microphone
 * and notification permissions, opens a registered tablet and usually goes live through baslat,
 * which answers the screen-capture request with a chosen result. kapat stops Yayin and waits for
 * KAPALI before the server stops, so the stop completes while the server still answers.
 */
package com.torretec.ekranyayini

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sunucu.Sunucu

/** Canlı yayın. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-xhdpi")
class YayinIsleriTest {
    private lateinit var sunucu: Sunucu
    private val link get() = ayar.getString("link", "")!!
    private val bildirimler get() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun kur() {
        sunucu = sunucuKur()
        // These are granted up front so that starting does not stop to ask; izinVeSunucuHatalari
        // later denies RECORD_AUDIO to test the asking path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun kapat() {
        Yayin.durdur()
        bekle { Yayin.durum.value == Yayin.Durum.KAPALI }
        sunucu.durdur()
    }

    /** "Yayını Başlat", ardından ekran paylaşımı izninin cevabı. */
    private fun baslat(ekran: Activity, sonuc: Int = Activity.RESULT_OK) {
        ekran.tikla("Yayını Başlat")
        val istek = shadowOf(ekran).nextStartedActivityForResult
        // The activity started for result must carry request code 41. Its result, OK or a refusal,
        // is then fed back as if the user had answered.
        assertEquals(41, istek.requestCode)
        shadowOf(ekran).receiveResult(istek.intent, sonuc, Intent())
    }

    /**
     * Going live is confirmed by the on-screen banner, not by Yayin.durum.
     */
    private fun canli(ekran: Activity) = baslat(ekran).also { bekle { "● CANLI YAYINDASINIZ" in ekran.yazilar() } }

    /** İzleyicinin gördüğü iz, kaynağına göre. */
    private fun iz(cevap: JSONObject, kaynak: String): JSONObject? {
        val izler = cevap.optJSONArray("izler") ?: return null
        // Returns the first track whose source equals kaynak, or null when the answer has no izler
        // array.
        return (0 until izler.length()).map { izler.getJSONObject(it) }.firstOrNull { it.getString("source") == kaynak }
    }

    @Test
    fun yayinBaslar() {
        val ekran = kayitliAc()
        canli(ekran)
        assertTrue(ekran.yazilar().containsAll(listOf("Yayını Durdur", "Henüz izleyen yok")))
        // Exactly one notification must exist, and it must be ongoing; the screen track posts it
        // when asked to start its foreground service.
        assertTrue(bildirimler.single().flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // Waits until Room's polling has reported both tracks to the server, whose answer to a
        // viewer then lists them.
        bekle { izle(link, "v1", "Ali").second.let { iz(it, "SCREEN_SHARE") != null && iz(it, "MICROPHONE") != null } }
        val cevap = izle(link, "v1", "Ali").second
        assertEquals("izliyor", cevap.getString("durum"))
        assertEquals("Salon tableti", cevap.getString("tablet"))
    }

    @Test
    fun izinVeSunucuHatalari() {
        val ekran = kayitliAc()
        // A refused screen-capture answer must leave the permission error on screen.
        baslat(ekran, Activity.RESULT_CANCELED)
        bekle { "Ekran paylaşımı izni verilmedi." in ekran.yazilar() }

        val anahtar = ayar.getString("cihaz", "")
        // With a device key the server does not know, starting must fail with the
        // unrecognised-tablet message and leave the broadcast off with the start button enabled.
        ayar.edit().putString("cihaz", "bilinmeyen").commit()
        baslat(ekran)
        bekle { "Tablet tanınmadı; yeniden bağlayın" in ekran.yazilar() }
        assertTrue("Yayın kapalı" in ekran.yazilar() && ekran.bul("Yayını Başlat").isEnabled)

        ayar.edit().putString("cihaz", anahtar).commit()
        // With RECORD_AUDIO denied, pressing start must ask for it. The denial is then delivered
        // by hand with request code 42.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        ekran.tikla("Yayını Başlat")
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(ekran).lastRequestedPermission.requestedPermissions[0])
        ekran.onRequestPermissionsResult(42, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        bekle { ekran.yazilar().any { it.startsWith("Ses izni verilmedi") } }
        // After the microphone refusal, the screen-capture request must still follow, and
        // answering it OK must go live without sound permission.
        val istek = shadowOf(ekran).nextStartedActivityForResult
        shadowOf(ekran).receiveResult(istek.intent, Activity.RESULT_OK, Intent())
        bekle { "● CANLI YAYINDASINIZ" in ekran.yazilar() }
    }

    @Test
    fun kaliteAkisiBelirler() {
        val ekran = kayitliAc()
        // A quality choice is stored at once under its enum name.
        ekran.tikla("Normal (720p)")
        assertEquals("NORMAL", ayar.getString("kalite", null))
        // Each quality must reach viewers with a fixed size and bitrate: Normal as 1280×800 at
        // 3,000,000 and Full HD as 1920×1200 at 6,000,000. Room reports the capture width and
        // height together with the publish encoding's maxBitrate.
        for ((ad, boy, hiz) in listOf(Triple("Normal (720p)", 1280 to 800, 3_000_000), Triple("Full HD (1080p)", 1920 to 1200, 6_000_000))) {
            ekran.tikla(ad)
            canli(ekran)
            // Both quality buttons must be disabled while live and enabled again after stopping.
            assertFalse(ekran.bul("Normal (720p)").isEnabled || ekran.bul("Full HD (1080p)").isEnabled)
            bekle { iz(izle(link, "v1", "Ali").second, "SCREEN_SHARE") != null }
            val ekranIzi = iz(izle(link, "v1", "Ali").second, "SCREEN_SHARE")!!
            assertEquals(boy, ekranIzi.getInt("width") to ekranIzi.getInt("height"))
            assertEquals(hiz, ekranIzi.getInt("bitrate"))
            ekran.tikla("Yayını Durdur")
            bekle { ekran.bul("Normal (720p)").isEnabled && ekran.bul("Full HD (1080p)").isEnabled }
        }
    }

    @Test
    fun mikrofonKapaliykenSessizlikGider() {
        val ekran = kayitliAc()
        canli(ekran)
        // This is the microphone track's peak as a viewer sees it, or -1 while there is none. The
        // generated tone peaks near 8000, so a peak of 0 means the app's buffer callback wrote
        // silence.
        val tepe = { iz(izle(link, "v1", "Ali").second, "MICROPHONE")?.optInt("peak", -1) ?: -1 }
        bekle { tepe() == 0 }
        ekran.tikla("Mikrofonumu da ekle (konuşarak anlatmak için)")
        // The choice must be both stored under mikrofon and applied to Yayin.mikrofon.
        assertTrue(ayar.getBoolean("mikrofon", false) && Yayin.mikrofon)
        bekle { tepe() > 0 }
    }

    @Test
    fun izleyenlerGorulurVeAtilir() {
        val ekran = kayitliAc()
        canli(ekran)
        izle(link, "v2", "Zeynep")
        izle(link, "v1", "Ali")
        bekle { "2 kişi izliyor" in ekran.yazilar() }
        val yazilar = ekran.yazilar()
        // Ali must be present and listed above Zeynep, although Zeynep joined first.
        assertTrue(yazilar.indexOf("Ali") in 0 until yazilar.indexOf("Zeynep"))

        val satir = ekran.bul("Ali").parent as ViewGroup
        // The second child of the row holding Ali's name is used as the kick control. performClick
        // returns true only when a click listener ran.
        assertTrue(satir.getChildAt(1).performClick())
        val soru = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Ali atılsın mı?", shadowOf(soru).title)
        soru.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        bekle { ShadowToast.getTextOfLatestToast() == "Ali yayından atıldı" && "1 kişi izliyor" in ekran.yazilar() }
        // After the kick, Ali must appear exactly once, under Atılanlar, and no longer among the
        // viewers.
        bekle { "Atılanlar" in ekran.yazilar() && ekran.yazilar().count { it == "Ali" } == 1 }
        // The server now refuses the kicked viewer with 403.
        assertEquals(403, izle(link, "v1", "Ali").first)
    }

    @Test
    fun engelKaldirilir() {
        kayitliAc()
        // The kick goes to the server before the screen opens, so the Atılanlar list must come
        // from what the app loads on opening.
        runBlocking { Api.gonder("at", JSONObject().put("cihazAnahtari", ayar.getString("cihaz", "")).put("kimlik", "v1").put("ad", "Ali")) }
        val ekran = uygulamayiAc()
        bekle { "Atılanlar" in ekran.yazilar() && "Ali" in ekran.yazilar() }
        ekran.tikla("Engeli kaldır")
        bekle { ShadowToast.getTextOfLatestToast() == "Ali tekrar girebilir" && "Atılanlar" !in ekran.yazilar() }
        // Once the block is lifted, the viewer can open the link again and gets 200.
        assertEquals(200, izle(link, "v1", "Ali").first)
    }

    @Test
    fun yayinDurur() {
        val ekran = kayitliAc()
        canli(ekran)
        assertEquals("izliyor", izle(link, "v1", "Ali").second.getString("durum"))
        ekran.tikla("Yayını Durdur")
        // Stopping must remove the ongoing notification and put viewers back in the waiting state.
        bekle { "Yayın kapalı" in ekran.yazilar() && bildirimler.isEmpty() }
        bekle { izle(link, "v1", "Ali").second.getString("durum") == "bekliyor" }

        // Bağlanırken durdurulan yayın, oda sonradan cevap verince açılmaz.
        ServerSocket(0).use { oda ->
            Yayin.baslat(ekran, Intent(), "http://127.0.0.1:${oda.localPort}/oda", "jeton", Kalite.NORMAL)
            // Lets the start run until Room's first post reaches this bare socket, whose accept
            // below holds the connection without answering.
            shadowOf(Looper.getMainLooper()).idle()
            oda.accept().use { baglanti ->
                Yayin.durdur()
                // The broadcast is stopped while the join is still waiting for the room's answer.
                bekle { "Yayın kapalı" in ekran.yazilar() }
                // Sends a well-formed late answer: 19 bytes of JSON with an empty participant
                // list. Room's connect then relies on ensureActive to throw if the join was
                // cancelled meanwhile.
                baglanti.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 19\r\n\r\n{\"katilimcilar\":[]}".toByteArray())
            }
        }
        // Gives the background threads time to handle the late answer before the final state is
        // read.
        Thread.sleep(300)
        // With a condition that is already true, this only drains the main looper once.
        bekle { true }
        // The late answer must change nothing: the state stays KAPALI, with no message and no
        // notification.
        assertTrue(Yayin.durum.value == Yayin.Durum.KAPALI && Yayin.mesaj.value == null && bildirimler.isEmpty())
    }

    @Test
    fun baglantiKopar() {
        val ekran = kayitliAc()
        canli(ekran)
        // With the server down, Room's posts fail and it emits Reconnecting, shown as the renewal
        // text. A restart within GIVE_UP_MS, 10 s, lets the next successful post emit Reconnected.
        sunucu.durdur()
        bekle { "Bağlantı yenileniyor…" in ekran.yazilar() }
        sunucu.baslat()
        bekle { "Bağlantı yenileniyor…" !in ekran.yazilar() }
        // Sunucu yeni bir oda açınca eskisi reddedilir.
        runBlocking { Api.gonder("yayin", JSONObject().put("cihazAnahtari", ayar.getString("cihaz", ""))) }
        // Room treats a non-2xx answer to a post as Refused and disconnects at once, with no
        // renewal phase.
        bekle { "Bağlantı koptu. Yayını yeniden başlatın." in ekran.yazilar() && "Yayın kapalı" in ekran.yazilar() }
    }
}
