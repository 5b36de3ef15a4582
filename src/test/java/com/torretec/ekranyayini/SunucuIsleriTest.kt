/*
 * Checks registration, the viewer link and fallback between server roots against a local Sunucu,
 * which is started before each test and stopped after it. Tests drive the screen by its visible
 * texts and wait with bekle for asynchronous work to land on the main looper. They read results
 * from the ayar preferences, where the app keeps the device key (cihaz) and the link. izle then
 * opens a link as a viewer to confirm what the server holds.
 */
package com.torretec.ekranyayini

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sunucu.Sunucu

/** Kayıt, link ve sunucu yedeği. */
@RunWith(RobolectricTestRunner::class)
class SunucuIsleriTest {
    private lateinit var sunucu: Sunucu

    @Before fun kur() { sunucu = sunucuKur() }

    @After fun kapat() { sunucu.durdur() }

    /**
     * Fills the first two text fields in layout order, the tablet name and then the broadcaster
     * password, and presses Bağla, so the order of the EditTexts on screen matters.
     */
    private fun kaydol(ekran: Activity, sifre: String) {
        val alanlar = ekran.gorunumler().filterIsInstance<EditText>()
        alanlar[0].setText("Salon tableti")
        alanlar[1].setText(sifre)
        ekran.tikla("Bağla")
    }

    /**
     * This is read again on each access, so it reflects the latest link the app stored, or ""
     * before one exists.
     */
    private val link get() = ayar.getString("link", "")!!

    @Test
    fun kayitAnaEkranaGecirir() {
        val ekran = uygulamayiAc()
        kaydol(ekran, SIFRE)
        bekle { "İzleme linkiniz" in ekran.yazilar() }
        assertTrue(link.startsWith("${sunucu.adres}/izle/"))
        assertTrue(link in ekran.yazilar())
        // The link must already be live on the server: a viewer opening it sees the tablet name
        // given at registration.
        assertEquals("Salon tableti", izle(link, "v1", "Ali").second.getString("tablet"))
    }

    @Test
    fun yanlisSifreHatayiGosterir() {
        val ekran = uygulamayiAc()
        kaydol(ekran, "yanlis")
        // The button being enabled again shows that the failed attempt has ended, and no device
        // key may be kept.
        bekle { "Yayıncı şifresi yanlış" in ekran.yazilar() && ekran.bul("Bağla").isEnabled }
        assertNull(ayar.getString("cihaz", null))
    }

    @Test
    fun sonrakiAcilisLinkiTazeler() {
        // Stores an outdated link, which the app must replace with the server's current one when
        // it opens.
        val ekran = kayitliAc("eski")
        assertTrue("Yayını Başlat" in ekran.yazilar())
        bekle { link.startsWith(sunucu.adres) && link in ekran.yazilar() }
    }

    @Test
    fun linkPaylasilirVeKopyalanir() {
        val ekran = kayitliAc()
        ekran.tikla("Linki paylaş")
        // Sharing goes through a chooser that wraps the ACTION_SEND intent, which is read back
        // from EXTRA_INTENT.
        val secici = shadowOf(ekran).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, secici.action)
        @Suppress("DEPRECATION")
        val gonder = secici.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, gonder.action)
        assertEquals("text/plain", gonder.type)
        assertEquals("Canlı yayını buradan izleyebilirsiniz: $link", gonder.getStringExtra(Intent.EXTRA_TEXT))

        ekran.tikla("Kopyala")
        val pano = ekran.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(link, pano.getItemAt(0).text.toString())
        assertEquals("Link kopyalandı", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun yeniLinkEskisiniKapatir() {
        val ekran = kayitliAc()
        val eski = link
        ekran.tikla("Yeni link oluştur (eski link kapanır)")
        // The link changes only after the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        bekle { ShadowToast.getTextOfLatestToast() == "Yeni link hazır" }
        assertNotEquals(eski, link)
        assertTrue(link in ekran.yazilar())
        // The old link now answers 404, while the new one reports that it is waiting for a
        // broadcast (bekliyor).
        assertEquals(404, izle(eski, "v1", "Ali").first)
        assertEquals("bekliyor", izle(link, "v1", "Ali").second.getString("durum"))

        // Sets the shared state directly to pretend a broadcast is running, and the finally puts
        // KAPALI back. While live, making a new link must be refused with a toast.
        Yayin.durum.value = Yayin.Durum.ACIK
        try {
            ekran.tikla("Yeni link oluştur (eski link kapanır)")
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            bekle { ShadowToast.getTextOfLatestToast() == "Önce yayını durdurun" }
        } finally {
            Yayin.durum.value = Yayin.Durum.KAPALI
        }
    }

    @Test
    fun yedekSunucuyaGecilirHttpHatasindaGecilmez() {
        // Nothing listens at this address, so the first root fails at the network level and the
        // app must move on to the second root.
        val olu = Sunucu(SIFRE).baslat().also { it.durdur() }
        System.setProperty("sunucu.kokler", "${olu.adres}/api,${sunucu.adres}/api")
        val ekran = uygulamayiAc()
        kaydol(ekran, SIFRE)
        bekle { "İzleme linkiniz" in ekran.yazilar() }

        // İlk kök HTTP hatası verirse ikinciye geçilmez: hata gösterilir, kayıt olmaz.
        val baska = Sunucu("baska-sifre").baslat()
        try {
            // Clearing the stored settings makes the next opening a first launch again.
            ayar.edit().clear().commit()
            // The first root is a live server with another password. It answers with an HTTP
            // error, and the second root, which would accept, must not be tried.
            System.setProperty("sunucu.kokler", "${baska.adres}/api,${sunucu.adres}/api")
            val kayit = uygulamayiAc()
            kaydol(kayit, SIFRE)
            bekle { "Yayıncı şifresi yanlış" in kayit.yazilar() }
            assertNull(ayar.getString("cihaz", null))
        } finally {
            baska.durdur()
        }
    }
}
