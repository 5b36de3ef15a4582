/*
 * Posts JSON to a path under server roots tried in order, returning the parsed JSON reply. The
 * private gonder makes one attempt, and its agHatasi flag tells the public loop whether to move on
 * to the next root.
 */
package com.torretec.ekranyayini

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Api {
    // Birincil + yedek kök: bağlantı hatasında sıradakine düşer.
    // "sunucu.kokler" ayarı (virgülle ayrılmış kökler) verilirse onlar kullanılır.
    private val KOKLER get() = System.getProperty("sunucu.kokler")?.split(",") ?: listOf(
        "https://sunucu.example/api",
        "https://yedek-sunucu.example/api",
    )

    class Hata(mesaj: String, val agHatasi: Boolean = false) : Exception(mesaj)

    suspend fun gonder(yol: String, govde: JSONObject): JSONObject {
        var sonHata: Hata? = null
        // The first success returns at once, so a later root is contacted only after a network
        // failure.
        for (kok in KOKLER) {
            try {
                return gonder(kok, yol, govde)
            } catch (h: Hata) {
                if (!h.agHatasi) throw h   // HTTP hatası göçmeye değmez
                sonHata = h
            }
        }
        // sonHata stays null only if the root list is empty; otherwise the last root's network
        // error is rethrown.
        throw sonHata ?: Hata("İnternete bağlanılamadı", agHatasi = true)
    }

    private suspend fun gonder(kok: String, yol: String, govde: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            val baglanti = URL("$kok/$yol").openConnection() as HttpURLConnection
            try {
                baglanti.requestMethod = "POST"
                baglanti.connectTimeout = 10_000
                baglanti.readTimeout = 15_000
                baglanti.doOutput = true
                baglanti.setRequestProperty("content-type", "application/json")
                baglanti.outputStream.use { it.write(govde.toString().toByteArray()) }

                val kod = baglanti.responseCode
                val akim = if (kod in 200..299) baglanti.inputStream else baglanti.errorStream
                val metin = akim?.bufferedReader()?.readText().orEmpty()
                // An empty, missing or non-JSON body becomes an empty object, so a 2xx reply then
                // returns {} and an error reply falls back to the status-code message.
                val cevap = try { JSONObject(metin) } catch (e: Exception) { JSONObject() }
                if (kod !in 200..299) {
                    throw Hata(cevap.optString("hata").ifBlank { "Sunucu hatası ($kod)" })
                }
                cevap
            } catch (h: Hata) {
                // Kept apart so HTTP errors keep agHatasi false instead of being turned into
                // network errors below.
                throw h
            } catch (e: Exception) {
                // Diğer her hata ağ hatası sayılır; sıradaki köke geçilir.
                throw Hata("İnternete bağlanılamadı", agHatasi = true)
            } finally {
                baglanti.disconnect()
            }
        }
}
