/*
 * Registers this tablet with a server and then runs the home screen, which shows the viewer link
 * and controls the live broadcast, the viewer list, the block list, quality and the microphone.
 * onCreate picks the registration page or the home screen by whether the "ayar" preferences hold a
 * "cihaz" key. Every server exchange goes through Api.gonder inside the main-thread scope kapsam,
 * mostly sending the stored device key, and the replies update the preferences and the views
 * directly. Broadcast state comes from three Yayin flows that are combined and drawn by goster.
 * Starting a broadcast runs runtime permissions, then screen-capture consent, then the "yayin"
 * call, then Yayin.baslat. The lateinit views are set only in anaEkran, so every method that
 * touches them depends on anaEkran having run first.
 */
package com.torretec.ekranyayini

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/** Ana etkinlik: kayıt, link, canlı yayın denetimi, izleyenler ve "at" düğmesi. */
class AnaEkran : Activity() {

    /**
     * Runs on the main dispatcher, so coroutine bodies can update views right after a suspending
     * Api call. The SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val kapsam = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Lazy, so the preferences are opened only on first use, once the Activity has a context. They
     * hold the keys "cihaz", "link", "kalite" and "mikrofon".
     */
    private val ayar: SharedPreferences by lazy { getSharedPreferences("ayar", MODE_PRIVATE) }

    /**
     * These colours are shared by the helpers below. A colour passed as a button colour becomes
     * its background, and white also adds an outline.
     */
    private val YAZI = Color.parseColor("#1D2330")
    private val SOLUK = Color.parseColor("#5D6675")
    private val CIZGI = Color.parseColor("#DDE1E7")
    private val VURGU = Color.parseColor("#2F6FED")
    private val KIRMIZI = Color.parseColor("#D92D20")
    private val YESIL = Color.parseColor("#12805C")

    /**
     * These request codes let the permission and activity-result callbacks ignore results that
     * belong to other requests.
     */
    private val IZIN_EKRAN = 41
    private val IZIN_SES = 42

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once "kayit" succeeds the key is stored, so later launches skip registration and go
        // straight to the home screen.
        if (ayar.getString("cihaz", null) == null) kayitEkrani() else anaEkran()
    }

    /**
     * Cancelling the scope stops the flow collection and any pending server calls, which would
     * otherwise write into the views of a destroyed Activity.
     */
    override fun onDestroy() { kapsam.cancel(); super.onDestroy() }

    // --- Yardımcılar ---
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * boy is in sp, because TextView.textSize takes scaled pixels.
     */
    private fun yazi(metin: String, boy: Float = 16f, renk: Int = YAZI, kalin: Boolean = false) = TextView(this).apply {
        text = metin; textSize = boy; setTextColor(renk)
        if (kalin) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Builds a card: a vertical layout with a white rounded background, a thin outline and a 12dp
     * gap below. Callers add its children.
     */
    private fun kutu() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(16))
        background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(dp(1), CIZGI); cornerRadius = dp(10).toFloat() }
        layoutParams = LinearLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT
        ).apply { bottomMargin = dp(12) }
    }

    /**
     * The GradientDrawable background replaces the platform button style, which is what lets renk
     * recolour it later. Without the outline, a white button would vanish on a white card.
     */
    private fun dugme(metin: String, renk: Int, yaziRenk: Int = Color.WHITE, buyuk: Boolean = false) = Button(this).apply {
        text = metin; isAllCaps = false; setTextColor(yaziRenk)
        textSize = if (buyuk) 20f else 15f; typeface = Typeface.DEFAULT_BOLD
        background = GradientDrawable().apply {
            setColor(renk); cornerRadius = dp(8).toFloat()
            if (renk == Color.WHITE) setStroke(dp(1), CIZGI)
        }
        // Removing the state animator drops the default elevation and press shadow.
        stateListAnimator = null
        // A large button gets a 64dp minimum height and 20sp text. Only the start/stop button uses
        // this.
        minHeight = dp(if (buyuk) 64 else 46)
    }

    /**
     * Each call also sets the keep-screen-on flag on the window, so the flag is present on both
     * pages.
     */
    private fun sayfa(icerik: LinearLayout): View {
        // Tablet uykuya dalmasın.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val kok = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(16), dp(20), dp(16), dp(20)) }
        // Width is the screen width minus 32dp, capped at 560dp. For example, 1080 px at density 2
        // gives min(1080−64, 1120) = 1016 px, while wider screens stop at 560dp.
        val genislik = LinearLayout.LayoutParams(minOf(resources.displayMetrics.widthPixels - dp(32), dp(560)), WRAP_CONTENT)
        icerik.layoutParams = genislik
        kok.addView(icerik)
        // isFillViewport stretches short content to the full screen height inside the scroll view.
        return ScrollView(this).apply { isFillViewport = true; addView(kok) }
    }

    // ================= KAYIT =================
    private fun kayitEkrani() {
        val k = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        k.addView(yazi("Ekran Yayını", 24f, kalin = true))
        k.addView(yazi("Tabletinizde izlediğiniz her şeyi görüntü ve sesiyle, linki verdiğiniz kişilere canlı gösterir.", 15f, SOLUK)
            .apply { setPadding(0, dp(4), 0, dp(16)) })

        val kart = kutu()
        kart.addView(yazi("Tableti bağla", 18f, kalin = true))

        kart.addView(yazi("Tablet adı (izleyiciler görür)", 14f, SOLUK).apply { setPadding(0, dp(12), 0, dp(4)) })
        // The tablet name is prefilled with the device model, and both fields are trimmed before
        // sending.
        val ad = EditText(this).apply { setText(Build.MODEL); isSingleLine = true }
        kart.addView(ad)

        kart.addView(yazi("Yayıncı şifresi", 14f, SOLUK).apply { setPadding(0, dp(10), 0, dp(4)) })
        val sifre = EditText(this).apply {
            // The password variation masks the typed characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isSingleLine = true
        }
        kart.addView(sifre)

        // The error line stays hidden until a failure, then shows the exception message.
        val hata = yazi("", 14f, KIRMIZI).apply { setPadding(0, dp(8), 0, 0); visibility = View.GONE }
        kart.addView(hata)

        val dugme = dugme("Bağla", VURGU).apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) } }
        kart.addView(dugme)
        k.addView(kart)

        dugme.setOnClickListener {
            // Disabling the button blocks a second registration while the first is in flight. The
            // finally block re-enables it on both success and failure.
            dugme.isEnabled = false; hata.visibility = View.GONE
            kapsam.launch {
                try {
                    // A reply without the key or the link throws here and is shown in the error line
                    // like any other failure.
                    val s = Api.gonder("kayit", JSONObject().put("sifre", sifre.text.toString().trim())
                        .put("ad", ad.text.toString().trim()))
                    // Both values must be saved before anaEkran runs, because it reads "link" for
                    // its label and every later call reads "cihaz".
                    ayar.edit().putString("cihaz", s.getString("cihazAnahtari")).putString("link", s.getString("link")).apply()
                    anaEkran()
                } catch (e: Exception) { hata.text = e.message; hata.visibility = View.VISIBLE }
                finally { dugme.isEnabled = true }
            }
        }
        setContentView(sayfa(k))
    }

    // ================= ANA EKRAN =================
    private lateinit var linkYazi: TextView
    /**
     * These views are assigned only in anaEkran. goster, engelleriYukle, linkYenile and the result
     * callbacks all read them.
     */
    private lateinit var durumYazi: TextView
    private lateinit var anaDugme: Button
    private lateinit var izleyenYazi: TextView
    private lateinit var izleyenKutu: LinearLayout
    private lateinit var mesajYazi: TextView
    private lateinit var kaliteSecim: RadioGroup
    private lateinit var engelKart: LinearLayout
    private lateinit var engelKutu: LinearLayout

    /**
     * Builds the home page and wires its listeners. Then it starts the state collection, loads the
     * block list and refreshes the link in the background.
     */
    fun anaEkran() {
        val k = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        k.addView(yazi("Ekran Yayını", 24f, kalin = true).apply { setPadding(0, 0, 0, dp(12)) })

        // --- Link kartı ---
        val linkKart = kutu()
        linkKart.addView(yazi("İzleme linkiniz", 14f, SOLUK))
        // Shows the stored link straight away, or an empty label if none is stored, until the
        // server refresh below replaces it.
        linkYazi = yazi(ayar.getString("link", "") ?: "", 17f, VURGU, true).apply {
            setTextIsSelectable(true); setPadding(0, dp(4), 0, dp(10))
        }
        linkKart.addView(linkYazi)
        val linkSatir = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val paylas = dugme("Linki paylaş", VURGU)
        val kopyala = dugme("Kopyala", Color.WHITE, YAZI)
        // Zero width plus weight 1 on both buttons splits the row evenly, with an 8dp gap between
        // them.
        linkSatir.addView(paylas, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        linkSatir.addView(kopyala, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        linkKart.addView(linkSatir)
        linkKart.addView(yazi("Link hep aynı kalır. Linki alan kişi yayın açıkken izler, kapalıyken bekler.",
            13f, SOLUK).apply { setPadding(0, dp(10), 0, 0) })
        k.addView(linkKart)

        // --- Yayın denetimi ---
        val durumKart = kutu()
        // The starting texts match the KAPALI state. goster overwrites them as soon as the
        // combined flow emits.
        durumYazi = yazi("Yayın kapalı", 18f, kalin = true).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(10)) }
        durumKart.addView(durumYazi)
        anaDugme = dugme("Yayını Başlat", VURGU, buyuk = true)
        durumKart.addView(anaDugme, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        izleyenYazi = yazi("", 15f, kalin = true).apply { setPadding(0, dp(12), 0, dp(4)) }
        durumKart.addView(izleyenYazi)
        izleyenKutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        durumKart.addView(izleyenKutu)

        mesajYazi = yazi("", 14f, KIRMIZI).apply { setPadding(0, dp(8), 0, 0); visibility = View.GONE }
        durumKart.addView(mesajYazi)
        k.addView(durumKart)

        // --- Engellenenler: sadece gerektiğinde görünür ---
        engelKart = kutu().apply { visibility = View.GONE }
        // The card starts hidden, and engelleriYukle shows it only when at least one blocked
        // viewer is returned.
        engelKart.addView(yazi("Atılanlar", 14f, SOLUK))
        engelKart.addView(yazi("Bu kişiler linki açsa da giremez.", 13f, SOLUK).apply { setPadding(0, dp(2), 0, dp(6)) })
        engelKutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        engelKart.addView(engelKutu)
        k.addView(engelKart)

        // --- Görüntü kalitesi ---
        val kalKart = kutu()
        kalKart.addView(yazi("Görüntü kalitesi", 14f, SOLUK))
        kaliteSecim = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        Kalite.entries.forEachIndexed { i, kl ->
            kaliteSecim.addView(RadioButton(this).apply {
                // Each radio id is 100 plus the enum index, so a checked id maps back by
                // subtracting 100. For example, id 102 selects Kalite.entries[2].
                id = 100 + i; text = kl.ad; textSize = 15f; setTextColor(YAZI)
                setPadding(dp(4), 0, dp(16), 0)
            })
        }
        // The saved choice is checked before the listener is attached, so restoring it does not
        // write it back to the preferences.
        kaliteSecim.check(100 + Kalite.entries.indexOf(secilenKalite()))
        kaliteSecim.setOnCheckedChangeListener { _, id ->
            ayar.edit().putString("kalite", Kalite.entries[id - 100].name).apply()
        }
        kalKart.addView(kaliteSecim)
        kalKart.addView(yazi("Görüntü donarsa Normal seçin (ev internetinin yükleme hızı düşükse).",
            13f, SOLUK).apply { setPadding(0, 0, 0, dp(10)) })

        // Mikrofon: videoyu konuşarak anlatmak için.
        val mikrofon = Switch(this).apply {
            text = "Mikrofonumu da ekle (konuşarak anlatmak için)"; textSize = 15f
            setTextColor(YAZI); isChecked = ayar.getBoolean("mikrofon", false)
            // Pushes the saved switch state into Yayin while the screen is built, so a broadcast
            // started without touching the switch still uses it.
            Yayin.mikrofon = isChecked
            setOnCheckedChangeListener { _, acik ->
                Yayin.mikrofon = acik; ayar.edit().putBoolean("mikrofon", acik).apply()
            }
        }
        kalKart.addView(mikrofon)
        k.addView(kalKart)

        // --- Nasıl kullanılır ---
        k.addView(yazi("Nasıl kullanılır: Yayını Başlat'a basın, izni verin, sonra videonuzu açın. " +
                "Ekranda ne varsa sesiyle birlikte izleyicilere gider; tableti yan çevirebilirsiniz. " +
                "Netflix, Disney+ gibi korumalı uygulamalar izleyicide siyah görünür.",
            13f, SOLUK).apply { setPadding(dp(2), dp(4), dp(2), dp(12)) })

        // This styled text acts as the button for requesting a new link.
        val yenile = yazi("Yeni link oluştur (eski link kapanır)", 14f, VURGU)
            .apply { setPadding(dp(2), dp(4), dp(2), dp(4)) }
        k.addView(yenile)

        // --- Olaylar ---
        paylas.setOnClickListener {
            // Shares the link label's current text, so a refreshed link is the one that gets sent.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "Canlı yayını buradan izleyebilirsiniz: ${linkYazi.text}")
            }, "Linki paylaş"))
        }
        kopyala.setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("link", linkYazi.text))
            Toast.makeText(this, "Link kopyalandı", Toast.LENGTH_SHORT).show()
        }
        anaDugme.setOnClickListener {
            // When the state is KAPALI, the press starts the permission chain; any other state
            // stops the broadcast. goster disables the button during BAGLANIYOR, so in practice
            // the stop branch runs in ACIK.
            if (Yayin.durum.value == Yayin.Durum.KAPALI) baslatIste() else Yayin.durdur()
        }
        yenile.setOnClickListener {
            // A new link is requested only after the user confirms in this dialog.
            AlertDialog.Builder(this).setTitle("Yeni link")
                .setMessage("Eski link artık açılmaz. Yeni linki izleyicilere tekrar göndermeniz gerekir.")
                .setPositiveButton("Yeni link oluştur") { _, _ -> linkYenile() }
                .setNegativeButton("Vazgeç", null).show()
        }

        setContentView(sayfa(k))
        // combine emits only after all three flows have a value, then again on every change to any
        // of them, and each emission redraws the whole status block.
        kapsam.launch {
            combine(Yayin.durum, Yayin.izleyiciler, Yayin.mesaj) { d, i, m -> Triple(d, i, m) }
                .collect { (d, izl, m) -> goster(d, izl, m) }
        }
        engelleriYukle()
        // Arka planda linki tazele
        kapsam.launch {
            // Failures are ignored, so the stored link stays on screen.
            try {
                val s = Api.gonder("bilgi", JSONObject().put("cihazAnahtari", ayar.getString("cihaz", "")))
                ayar.edit().putString("link", s.getString("link")).apply()
                linkYazi.text = s.getString("link")
            } catch (_: Exception) {}
        }
    }

    /**
     * A missing or unmatched stored name falls back to YUKSEK.
     */
    private fun secilenKalite() =
        Kalite.entries.firstOrNull { it.name == ayar.getString("kalite", null) } ?: Kalite.YUKSEK

    /**
     * Called for every combined emission. It rebuilds the viewer rows and the message line from
     * the given values.
     */
    private fun goster(d: Yayin.Durum, izl: List<Izleyici>, m: String?) {
        when (d) {
            Yayin.Durum.KAPALI -> {
                durumYazi.text = "Yayın kapalı"; durumYazi.setTextColor(SOLUK)
                anaDugme.text = "Yayını Başlat"; renk(anaDugme, VURGU); anaDugme.isEnabled = true
            }
            Yayin.Durum.BAGLANIYOR -> {
                durumYazi.text = "Bağlanıyor…"; durumYazi.setTextColor(SOLUK)
                anaDugme.text = "Bekleyin…"; anaDugme.isEnabled = false
            }
            Yayin.Durum.ACIK -> {
                durumYazi.text = "● CANLI YAYINDASINIZ"; durumYazi.setTextColor(YESIL)
                anaDugme.text = "Yayını Durdur"; renk(anaDugme, KIRMIZI); anaDugme.isEnabled = true
            }
        }
        // Quality is locked unless the state is KAPALI. Disabling a RadioGroup does not cascade to
        // its buttons, so each child is disabled as well.
        kaliteSecim.isEnabled = d == Yayin.Durum.KAPALI
        for (i in 0 until kaliteSecim.childCount) kaliteSecim.getChildAt(i).isEnabled = d == Yayin.Durum.KAPALI

        // The count line appears only while live. For example, 3 viewers gives "3 kişi izliyor",
        // and none gives the waiting text.
        izleyenYazi.text = when {
            d != Yayin.Durum.ACIK -> ""
            izl.isEmpty() -> "Henüz izleyen yok"
            else -> "${izl.size} kişi izliyor"
        }
        // The viewer rows are cleared and recreated on every emission, and only in ACIK.
        izleyenKutu.removeAllViews()
        if (d == Yayin.Durum.ACIK) for (i in izl) izleyenKutu.addView(satir(i.ad, "At", KIRMIZI) { atSor(i) })
        // The message line is visible exactly when m is non-null.
        mesajYazi.text = m ?: ""
        mesajYazi.visibility = if (m != null) View.VISIBLE else View.GONE
    }

    /**
     * Recolours only when the background is a GradientDrawable, as dugme builds it; otherwise it
     * does nothing.
     */
    private fun renk(b: Button, r: Int) = (b.background as? GradientDrawable)?.setColor(r)

    /** Yazı + sağda düğme olan satır — hem izleyen hem engel listesinde aynı. */
    private fun satir(ad: String, dugmeYazi: String, dugmeRenk: Int, tik: () -> Unit): View =
        LinearLayout(this).apply {
            // The name takes all the remaining width, and the button keeps its natural width at a
            // fixed 40dp height.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, dp(6))
            addView(yazi(ad, 16f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            val dugme = dugme(dugmeYazi, Color.WHITE, dugmeRenk).apply {
                // Both minimums are lowered. TextView's minHeight and View's minimumHeight are
                // enforced separately, so changing only one would leave the 46dp from dugme in
                // force.
                minHeight = dp(38); minimumHeight = dp(38); textSize = 14f
                setPadding(dp(16), 0, dp(16), 0)
                setOnClickListener { tik() }
            }
            addView(dugme, LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)))
        }

    /**
     * After confirmation, sends "at" with the device key and the viewer's kimlik and ad. On
     * success it reloads the block list so the viewer appears there.
     */
    private fun atSor(i: Izleyici) {
        AlertDialog.Builder(this)
            .setTitle("${i.ad} atılsın mı?")
            .setMessage("Yayından hemen çıkarılır ve bu linkle bir daha giremez. " +
                    "İsterseniz sonra Atılanlar listesinden engeli kaldırabilirsiniz.")
            .setPositiveButton("At") { _, _ ->
                kapsam.launch {
                    try {
                        Api.gonder("at", JSONObject().put("cihazAnahtari", ayar.getString("cihaz", ""))
                            .put("kimlik", i.kimlik).put("ad", i.ad))
                        Toast.makeText(this@AnaEkran, "${i.ad} yayından atıldı", Toast.LENGTH_SHORT).show()
                        engelleriYukle()
                    } catch (e: Exception) { Toast.makeText(this@AnaEkran, e.message, Toast.LENGTH_LONG).show() }
                }
            }
            .setNegativeButton("Vazgeç", null).show()
    }

    /**
     * Fetches the block list and rebuilds its rows. A reply without an "engelli" array counts as
     * empty and hides the card, and any failure is ignored.
     */
    fun engelleriYukle() {
        kapsam.launch {
            try {
                val s = Api.gonder("engeller", JSONObject().put("cihazAnahtari", ayar.getString("cihaz", "")))
                val liste = s.optJSONArray("engelli") ?: JSONArray()
                // Rows are cleared only after a successful reply, so a failed request keeps the
                // previous list.
                engelKutu.removeAllViews()
                for (i in 0 until liste.length()) {
                    val o = liste.getJSONObject(i)
                    val kimlik = o.getString("kimlik")
                    // A missing or blank name is shown as the generic "İzleyici" label.
                    val ad = o.optString("ad").ifBlank { "İzleyici" }
                    // Each row's callback captures its own kimlik and ad. After the block is
                    // lifted, the list reloads itself.
                    engelKutu.addView(satir(ad, "Engeli kaldır", VURGU) {
                        kapsam.launch {
                            try {
                                Api.gonder("engel-kaldir", JSONObject()
                                    .put("cihazAnahtari", ayar.getString("cihaz", "")).put("kimlik", kimlik))
                                Toast.makeText(this@AnaEkran, "$ad tekrar girebilir", Toast.LENGTH_SHORT).show()
                                engelleriYukle()
                            } catch (e: Exception) { Toast.makeText(this@AnaEkran, e.message, Toast.LENGTH_LONG).show() }
                        }
                    })
                }
                // The card is visible only when at least one row was added.
                engelKart.visibility = if (engelKutu.childCount > 0) View.VISIBLE else View.GONE
            } catch (_: Exception) {}
        }
    }

    // ================= Ekran yayını başlatma =================
    private fun baslatIste() {
        // Collects the runtime permissions needed before asking for screen-capture consent.
        val gerek = mutableListOf<String>()
        // Ses izni her zaman istenir; reddedilirse yine de ekran yayınlanır.
        gerek.add(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) gerek.add(Manifest.permission.POST_NOTIFICATIONS)
        // Only the permissions not yet granted are requested. If none are missing, the flow goes
        // straight to screen-capture consent.
        val eksik = gerek.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (eksik.isNotEmpty()) {
            requestPermissions(eksik.toTypedArray(), IZIN_SES)
        } else ekranIzniIste()
    }

    /**
     * Whatever the user answers, the flow continues to screen capture. Only a denied microphone is
     * reported through Yayin.mesaj; a denied notification permission is not.
     */
    override fun onRequestPermissionsResult(kod: Int, izinler: Array<out String>, sonuc: IntArray) {
        super.onRequestPermissionsResult(kod, izinler, sonuc)
        if (kod != IZIN_SES) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            Yayin.mesaj.value = "Ses izni verilmedi: izleyiciler videonun sesini duyamaz. " +
                "Ayarlar › Uygulamalar › Ekran Yayını › İzinler'den açın."
        }
        ekranIzniIste()
    }

    /**
     * Opens the system screen-capture consent dialog, whose answer arrives in onActivityResult
     * under IZIN_EKRAN.
     */
    private fun ekranIzniIste() {
        startActivityForResult(
            getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(),
            IZIN_EKRAN)
    }

    @Deprecated("Activity sonucu")
    override fun onActivityResult(kod: Int, sonuc: Int, veri: Intent?) {
        super.onActivityResult(kod, sonuc, veri)
        if (kod != IZIN_EKRAN) return
        // Requires RESULT_OK and a data intent, which is passed to Yayin.baslat. Any other answer
        // only posts a message.
        if (sonuc == RESULT_OK && veri != null) {
            // BAGLANIYOR disables the main button and the quality choices while the server call
            // runs.
            Yayin.durum.value = Yayin.Durum.BAGLANIYOR
            kapsam.launch {
                try {
                    // Yayın öncesi linki tazele
                    val b = Api.gonder("yayin", JSONObject().put("cihazAnahtari", ayar.getString("cihaz", "")))
                    ayar.edit().putString("link", b.getString("link")).apply()
                    linkYazi.text = b.getString("link")
                    // The state is set back to KAPALI before Yayin.baslat is called with the
                    // server's url and token and the saved quality.
                    Yayin.durum.value = Yayin.Durum.KAPALI
                    Yayin.baslat(this@AnaEkran, veri, b.getString("url"), b.getString("token"), secilenKalite())
                } catch (e: Exception) {
                    // On failure the state returns to KAPALI and the exception message appears in
                    // the red message line.
                    Yayin.durum.value = Yayin.Durum.KAPALI
                    Yayin.mesaj.value = e.message
                }
            }
        } else Yayin.mesaj.value = "Ekran paylaşımı izni verilmedi."
    }

    /**
     * Refuses while a broadcast is not KAPALI. Otherwise it asks the server for a new link, saves
     * it and shows it.
     */
    private fun linkYenile() {
        if (Yayin.durum.value != Yayin.Durum.KAPALI) {
            Toast.makeText(this, "Önce yayını durdurun", Toast.LENGTH_SHORT).show(); return
        }
        kapsam.launch {
            try {
                val b = Api.gonder("yenile", JSONObject().put("cihazAnahtari", ayar.getString("cihaz", "")))
                ayar.edit().putString("link", b.getString("link")).apply()
                linkYazi.text = b.getString("link")
                Toast.makeText(this@AnaEkran, "Yeni link hazır", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { Toast.makeText(this@AnaEkran, e.message, Toast.LENGTH_LONG).show() }
        }
    }
}
