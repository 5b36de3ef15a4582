/*
 * Shared helpers for the Robolectric tests. They start a local Sunucu and point the app at it
 * through the sunucu.kokler property, open the app the way a launcher would, and find or click
 * views by their visible text. bekle lets main-thread work finish between checks, and izle fetches
 * a link over plain HTTP as a viewer would. The ayar preferences file, read fresh on each access,
 * is where tests seed and inspect the app's stored state.
 */
package com.torretec.ekranyayini

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sunucu.Sunucu

/** Testlerin ortak yardımcıları. */
const val SIFRE = "deneme-sifresi"

/** Sunucuyu boş bir portta başlatır ve uygulamayı ona yöneltir. */
fun sunucuKur(): Sunucu = Sunucu(SIFRE).baslat().also { System.setProperty("sunucu.kokler", "${it.adres}/api") }

/** Uygulamayı Android gibi başlatır: manifestteki başlatıcı girişinden. */
fun uygulamayiAc(): Activity {
    val ctx = RuntimeEnvironment.getApplication()
    val niyet = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
    // Resolving the launcher intent opens whichever activity the manifest marks as launcher; the
    // !! fails if none resolves.
    val bilgi = ctx.packageManager.resolveActivity(niyet, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    val sinif = Class.forName(bilgi.name) as Class<Activity>
    // setup() takes the activity through create, start, resume and visible, so its views exist and
    // report isShown.
    return Robolectric.buildActivity(sinif, niyet.setClassName(ctx, bilgi.name)).setup().get()
}

val ayar get() = RuntimeEnvironment.getApplication().getSharedPreferences("ayar", Context.MODE_PRIVATE)

/** Sunucuya kayıtlı bir tabletin sonraki açılışı; [link] verilirse saklanan link odur. */
fun kayitliAc(link: String? = null): Activity {
    val s = runBlocking { Api.gonder("kayit", JSONObject().put("sifre", SIFRE).put("ad", "Salon tableti")) }
    // Registers straight through Api and saves the device key and link as the app would. commit
    // writes synchronously, so the following opening reads them.
    ayar.edit().putString("cihaz", s.getString("cihazAnahtari")).putString("link", link ?: s.getString("link")).commit()
    return uygulamayiAc()
}

/** Ana iş parçacığı boşaltılarak koşul beklenir. */
fun bekle(sure: Long = 8000, kosul: () -> Boolean) {
    val son = System.currentTimeMillis() + sure
    while (true) {
        // Runs every task queued on the main looper before each check, so results that callbacks
        // post there become visible.
        shadowOf(Looper.getMainLooper()).idle()
        if (kosul()) return
        // Gives up after sure milliseconds, 8000 by default, by throwing IllegalStateException.
        check(System.currentTimeMillis() < son) { "Beklenen durum gelmedi" }
        Thread.sleep(20)
    }
}

fun Activity.gorunumler(): List<View> {
    val hepsi = mutableListOf<View>()
    fun gez(v: View) {
        hepsi += v
        // Walks depth-first from the decor view, so parents come before children and siblings keep
        // their layout order.
        if (v is ViewGroup) for (i in 0 until v.childCount) gez(v.getChildAt(i))
    }
    gez(window.decorView)
    return hepsi
}

/** Görünen yazılar. */
fun Activity.yazilar() = gorunumler().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

/**
 * Matches only a shown TextView whose whole text equals metin; first throws NoSuchElementException
 * when there is none.
 */
fun Activity.bul(metin: String) = gorunumler().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == metin }

fun Activity.tikla(metin: String) = bul(metin).performClick()

/** Bir izleyicinin linki açması: durum kodu ve cevap. */
fun izle(link: String, kimlik: String, ad: String): Pair<Int, JSONObject> {
    val b = URL("$link?kimlik=$kimlik&ad=${URLEncoder.encode(ad, "UTF-8")}").openConnection() as HttpURLConnection
    // Codes from 400 up are answered on errorStream. Both kinds of body are parsed as JSON, so a
    // non-JSON answer fails here.
    val akim = if (b.responseCode < 400) b.inputStream else b.errorStream
    return b.responseCode to JSONObject(akim.bufferedReader().readText())
}
