// Stand-in for the app's own server (…/api) and for the LiveKit room server (/oda), which cannot be
// had here: a small working replacement with its state in memory, on 127.0.0.1. See README.md.
package sunucu

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** [sifre]: yayıncı şifresi; [port] 0 ise boş bir port seçilir. */
class Sunucu(private val sifre: String, private var port: Int = 0) {

    private class Cihaz(val ad: String, var kod: String) {
        val engelli = LinkedHashMap<String, String>()   // kimlik → ad
        var oda: Oda? = null
    }

    private class Oda(val cihaz: Cihaz, val jeton: String) {
        val katilimcilar = LinkedHashMap<String, String>()   // kimlik → ad
        var izler = JSONArray()
    }

    private class Hata(val kod: Int, mesaj: String) : Exception(mesaj)

    private val cihazlar = HashMap<String, Cihaz>()   // cihaz anahtarı → cihaz
    private val rastgele = SecureRandom()
    private var http: HttpServer? = null

    val adres get() = "http://127.0.0.1:$port"

    fun baslat() = apply {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { cevapla(it) }
            start()
        }
        port = http!!.address.port
    }

    fun durdur() {
        http?.stop(0)
        http = null
    }

    private fun cevapla(ist: HttpExchange) {
        val (kod, cevap) = try {
            val govde = ist.requestBody.bufferedReader().readText()
            200 to isle(ist.requestMethod, ist.requestURI.path, sorgu(ist.requestURI.rawQuery),
                if (govde.isBlank()) JSONObject() else JSONObject(govde))
        } catch (h: Hata) {
            h.kod to JSONObject().put("hata", h.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("hata", "Eksik ya da bozuk istek")
        }
        val bayt = cevap.toString().toByteArray()
        ist.responseHeaders.add("content-type", "application/json; charset=utf-8")
        ist.sendResponseHeaders(kod, bayt.size.toLong())
        ist.responseBody.use { it.write(bayt) }
    }

    private fun sorgu(ham: String?) = ham.orEmpty().split("&").filter { "=" in it }.associate {
        val (a, d) = it.split("=", limit = 2)
        URLDecoder.decode(a, "UTF-8") to URLDecoder.decode(d, "UTF-8")
    }

    @Synchronized
    private fun isle(yontem: String, yol: String, sorgu: Map<String, String>, govde: JSONObject): JSONObject {
        if (yontem == "GET" && yol.startsWith("/izle/")) return izle(yol.removePrefix("/izle/"), sorgu)
        if (yontem != "POST") throw Hata(405, "Desteklenmeyen istek")
        when (yol) {
            "/api/kayit" -> {
                if (govde.optString("sifre").isEmpty() || govde.optString("sifre") != sifre) {
                    throw Hata(403, "Yayıncı şifresi yanlış")
                }
                val anahtar = yeniKod()
                cihazlar[anahtar] = Cihaz(govde.optString("ad").ifBlank { "Tablet" }, yeniKod())
                return link(cihazlar.getValue(anahtar)).put("cihazAnahtari", anahtar)
            }
            "/oda" -> {
                // Here the room is joined by one JSON POST that stores the posted track list and
                // returns the viewer list, unlike LiveKit, where clients connect by WebSocket
                // signalling and exchange media over WebRTC.
                val oda = oda(govde.getString("token"))
                oda.izler = govde.optJSONArray("izler") ?: JSONArray()
                return JSONObject().put("katilimcilar", kisiler(oda.katilimcilar))
            }
            "/oda/ayril" -> {
                oda(govde.getString("token")).cihaz.oda = null
                return JSONObject()
            }
        }
        val c = cihazlar[govde.optString("cihazAnahtari")] ?: throw Hata(401, "Tablet tanınmadı; yeniden bağlayın")
        return when (yol) {
            "/api/bilgi" -> link(c)
            "/api/yayin" -> Oda(c, yeniKod()).let {
                c.oda = it
                link(c).put("url", "$adres/oda").put("token", it.jeton)
            }
            "/api/yenile" -> link(c.apply { kod = yeniKod() })
            "/api/engeller" -> JSONObject().put("engelli", kisiler(c.engelli))
            "/api/at" -> {
                val kimlik = govde.getString("kimlik")
                c.engelli[kimlik] = govde.optString("ad")
                c.oda?.katilimcilar?.remove(kimlik)
                JSONObject()
            }
            "/api/engel-kaldir" -> JSONObject().also { c.engelli.remove(govde.getString("kimlik")) }
            else -> throw Hata(404, "Bulunamadı")
        }
    }

    /** İzleyicinin linki: yayın açıksa odaya katılır. */
    private fun izle(kod: String, sorgu: Map<String, String>): JSONObject {
        val c = cihazlar.values.find { it.kod == kod } ?: throw Hata(404, "Bu link geçersiz")
        val kimlik = sorgu["kimlik"]?.takeIf { it.isNotBlank() } ?: throw Hata(400, "kimlik gerekli")
        if (kimlik in c.engelli) throw Hata(403, "Bu yayından çıkarıldınız")
        val oda = c.oda ?: return JSONObject().put("durum", "bekliyor").put("tablet", c.ad)
        oda.katilimcilar[kimlik] = sorgu["ad"].orEmpty()
        return JSONObject().put("durum", "izliyor").put("tablet", c.ad).put("izler", oda.izler)
    }

    private fun oda(jeton: String) =
        cihazlar.values.mapNotNull { it.oda }.find { it.jeton == jeton } ?: throw Hata(401, "Oda kapalı")

    private fun link(c: Cihaz) = JSONObject().put("link", "$adres/izle/${c.kod}")

    private fun kisiler(m: Map<String, String>) =
        JSONArray(m.map { (kimlik, ad) -> JSONObject().put("kimlik", kimlik).put("ad", ad) })

    private fun yeniKod() = ByteArray(12).also { rastgele.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}

/** Ayarlar: -Dsunucu.port (öntanımlı 8080) ve -Dsunucu.sifre (yayıncı şifresi, zorunlu). */
fun main() {
    val sifre = System.getProperty("sunucu.sifre") ?: error("Yayıncı şifresi verilmedi: -Dsunucu.sifre=…")
    val s = Sunucu(sifre, System.getProperty("sunucu.port", "8080").toInt()).baslat()
    println("Sunucu ${s.adres} adresinde; uygulama için -Dsunucu.kokler=${s.adres}/api")
    Thread.currentThread().join()
}
