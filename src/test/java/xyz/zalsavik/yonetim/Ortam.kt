package xyz.zalsavik.yonetim

import android.content.Context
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
    private var ekran: ActivityScenario<MainActivity>? = null

    override fun before() {
        sunucu = SunucuTaklidi().baslat()
        sunucu.guncelleme.put("surum", 7)   // güncelleme penceresi yalnız onu sınayan testte açılır
        System.setProperty("zalsavik.adres", sunucu.adres)
        Tampon.konsol.clear(); Tampon.sohbet.clear(); Tampon.konsolSon = 0; Tampon.sohbetSon = 0
    }

    override fun after() {
        ekran?.close()
        sunucu.durdur()
    }

    /** Hiçbir sunucunun dinlemediği bir adres. */
    fun sunucusuz() {
        val port = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("zalsavik.adres", "http://127.0.0.1:$port")
    }

    /** Oturumu taklitten alır ve GirisEkrani'nın `tamamla`sı gibi saklar. */
    fun oturum(kullanici: String, sifre: String, parmak: Boolean = false) {
        val c = URL("${sunucu.adres}/app/giris").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().put("kullanici", kullanici).put("sifre", sifre).toString().toByteArray()) }
        val o = JSONObject(c.inputStream.use { String(it.readBytes()) })
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        Api.token = o.getString("token"); Api.ad = o.getString("ad")
        Api.yetkiIsle(o, ctx)
        Api.kosullarKabul(ctx)
        Api.parmakIziAyarla(ctx, parmak)
    }

    fun ac(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { ekran = it }
}

fun ComposeTestRule.bekle(metin: String, alt: Boolean = false, sure: Long = 10_000) =
    waitUntil(sure) { onAllNodes(hasText(metin, substring = alt)).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.yok(metin: String) =
    onAllNodes(hasText(metin, substring = true)).fetchSemanticsNodes().isEmpty()
