/*
 * Checks how Api.gonder fails and how stored settings fall back, over loopback HTTP. The helper
 * hata points the app at comma-separated server roots through the sunucu.kokler system property,
 * sends one request and returns the Api.Hata it throws.
 */
package com.torretec.ekranyayini

import android.widget.RadioButton
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sunucu.Sunucu

/** İşlerin dayandığı kurallar: Api'nin hata yolları, saklanan ayarların geri dönüşleri. */
@RunWith(RobolectricTestRunner::class)
class KurallarTest {

    private fun hata(kokler: String): Api.Hata {
        System.setProperty("sunucu.kokler", kokler)
        // A call that succeeds yields null here, so the cast throws and the test fails.
        return runCatching { runBlocking { Api.gonder("bilgi", JSONObject()) } }.exceptionOrNull() as Api.Hata
    }

    @Test
    fun apiHatalari() {
        // The server is started and stopped at once, so nothing listens at its address and both
        // roots fail as network errors.
        val olu = Sunucu(SIFRE).baslat().also { it.durdur() }
        val h = hata("${olu.adres}/api,${olu.adres}/yedek")
        assertEquals("İnternete bağlanılamadı" to true, h.message to h.agHatasi)

        // JSON olmayan bir hata gövdesi durum koduyla gösterilir.
        val bozuk = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The length 4 is the byte count of the non-JSON body "Hata".
        bozuk.createContext("/") { it.sendResponseHeaders(502, 4); it.responseBody.use { o -> o.write("Hata".toByteArray()) } }
        bozuk.start()
        try {
            val b = hata("http://127.0.0.1:${bozuk.address.port}/api")
            assertEquals("Sunucu hatası (502)" to false, b.message to b.agHatasi)
        } finally {
            bozuk.stop(0)
        }
    }

    @Test
    fun saklananDegerlerinGeriDonusleri() {
        val sunucu = sunucuKur()
        try {
            kayitliAc()
            // This stores an unknown quality name, and the screen must then show YUKSEK checked
            // instead.
            ayar.edit().putString("kalite", "ESKI").commit()
            // The kick is sent with no ad field, and afterwards the screen must show the text
            // İzleyici.
            runBlocking { Api.gonder("at", JSONObject().put("cihazAnahtari", ayar.getString("cihaz", "")).put("kimlik", "v1")) }
            val ekran = uygulamayiAc()
            assertTrue((ekran.bul(Kalite.YUKSEK.ad) as RadioButton).isChecked)
            bekle { "İzleyici" in ekran.yazilar() }
        } finally {
            sunucu.durdur()
        }
    }
}
