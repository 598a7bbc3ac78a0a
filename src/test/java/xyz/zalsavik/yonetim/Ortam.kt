/*
 * Sets up each UI test: a fresh server mock with the app's address property pointed at it, cleared
 * shared buffers, a stored session made through the mock's login, and a launched MainActivity that
 * is closed afterwards. Also holds the compose wait helpers the tests use.
 */
package xyz.zalsavik.yonetim

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.rules.ExternalResource
import xyz.zalsavik.sunucu.SunucuTaklidi

/** Her test için taze bir sunucu taklidi; uygulamanın adres ayarı ona yöneltilir. */
class Ortam : ExternalResource() {
    lateinit var sunucu: SunucuTaklidi
    /**
     * Kept so that after can close the activity launched by ac; stays null if ac is never called.
     */
    private var ekran: ActivityScenario<MainActivity>? = null

    override fun before() {
        sunucu = SunucuTaklidi().baslat()
        sunucu.guncelleme.put("surum", 7)   // güncelleme penceresi yalnız onu sınayan testte açılır
        System.setProperty("zalsavik.adres", sunucu.adres)
        // Tampon's lists and counters are reached outside any test instance, so they are reset
        // before each test starts.
        Tampon.konsol.clear(); Tampon.sohbet.clear(); Tampon.konsolSon = 0; Tampon.sohbetSon = 0
    }

    override fun after() {
        // The activity is closed before the mock stops.
        ekran?.close()
        sunucu.durdur()
    }

    /** Hiçbir sunucunun dinlemediği bir adres. */
    fun sunucusuz() {
        // Port 0 lets the system pick a free port; use closes the socket at once, which leaves
        // that port with no listener.
        val port = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("zalsavik.adres", "http://127.0.0.1:$port")
    }

    /** Oturumu taklitten alır ve girişin kendi `tamam`ıyla saklar. */
    fun oturum(kullanici: String, sifre: String, parmak: Boolean = false): JSONObject {
        // When the mock asks for a second step, the last six characters of its latest log line are
        // sent as the code, together with the challenge it returned.
        var o = post("giris", JSONObject().put("kullanici", kullanici).put("sifre", sifre))
        // kod adımı: taklit kodu kendi günlüğüne yazar
        if (o.optBoolean("dogrulama")) o = post("giris-dogrula",
            JSONObject().put("challenge", o.getString("challenge")).put("kod", sunucu.gunluk.last().takeLast(6)))
        sakla(o, parmak)
        return o
    }

    fun sakla(o: JSONObject, parmak: Boolean = false) {
        tamam(ApplicationProvider.getApplicationContext<Context>(), true, {}, mutableStateOf(parmak), o)
    }

    /**
     * Sends j as a JSON body and parses the response body as a JSON object; an error status makes
     * HttpURLConnection throw when the input stream is read.
     */
    fun post(yol: String, j: JSONObject): JSONObject {
        val c = URL("${sunucu.adres}/app/$yol").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(j.toString().toByteArray()) }
        return JSONObject(c.inputStream.use { String(it.readBytes()) })
    }

    /** Taklide doğrudan bir GET; yanıtın durum kodu. */
    fun getKod(yol: String, token: String): Int {
        val c = URL("${sunucu.adres}/app/$yol").openConnection() as HttpURLConnection
        c.setRequestProperty("X-Zalsavik-Token", token)
        // Reading responseCode sends the request; the token header is the only credential.
        return c.responseCode
    }

    fun ac(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { ekran = it }
}

/**
 * Polls until some node's text equals metin, or contains it when alt is true; waitUntil fails the
 * test after sure ms.
 */
fun ComposeTestRule.bekle(metin: String, alt: Boolean = false, sure: Long = 10_000) =
    waitUntil(sure) { onAllNodes(hasText(metin, substring = alt)).fetchSemanticsNodes().isNotEmpty() }

/** Ekranın yoklama döngüleri test saatindedir: saati ilerleterek metni bekler. */
fun ComposeTestRule.akarakBekle(metin: String, alt: Boolean = false) = waitUntil(20_000) {
    // Each check first advances the main clock by 500 ms, and waitUntil gives up after 20 000 ms.
    mainClock.advanceTimeBy(500)
    onAllNodes(hasText(metin, substring = alt)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * True when no node's text contains metin.
 */
fun SemanticsNodeInteractionsProvider.yok(metin: String) =
    onAllNodes(hasText(metin, substring = true)).fetchSemanticsNodes().isEmpty()
