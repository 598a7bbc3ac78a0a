/*
 * Keeps the signed-in session (token, name, role, role label, server label, permission set) in one
 * singleton and stores it in the "oturum" preferences; yukle must run first, since requests only
 * send the token header once it is set. Role, labels and permissions are Compose state, so screens
 * that read them redraw when yetkiIsle or temizle changes them. Each request opens a connection
 * with ac, writes any body, then goes through json, which reads the body via oku on the IO
 * dispatcher. It turns error statuses, or a body with ok=false and "hata", into ApiHata, and calls
 * oturumDustu on a 401 while a token is held.
 */
package xyz.zalsavik.yonetim

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Api {
    /** Sunucunun adresi; "zalsavik.adres" ayarı (JVM özelliği) başka bir sunucuya yöneltir. */
    val ADRES: String get() = System.getProperty("zalsavik.adres", "http://203.0.113.10:26035")
    /**
     * An empty token means no token header is sent and a 401 does not call oturumDustu.
     */
    var token = ""
    /**
     * ad is a plain field, while rol and rolAdi are observable state.
     */
    var ad = ""; var rol by mutableStateOf("oyuncu"); var rolAdi by mutableStateOf("Oyuncu")
    var sunucu by mutableStateOf("Sunucu"); var izinler by mutableStateOf(setOf<String>())
    // 401 (token geçersiz) olursa otomatik çıkış için
    var oturumDustu: () -> Unit = {}

    fun yukle(c: Context) {
        val s = c.getSharedPreferences("oturum", Context.MODE_PRIVATE)
        token = s.getString("token", "") ?: ""
        ad = s.getString("ad", "") ?: ""
        rol = s.getString("rol", "oyuncu") ?: "oyuncu"
        rolAdi = s.getString("rol_adi", "Oyuncu") ?: "Oyuncu"
        sunucu = s.getString("sunucu", "Sunucu") ?: "Sunucu"
        izinler = s.getStringSet("izinler", emptySet())?.toSet() ?: emptySet()
    }
    fun kaydet(c: Context) {
        c.getSharedPreferences("oturum", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("ad", ad).putString("rol", rol)
            .putString("rol_adi", rolAdi).putString("sunucu", sunucu)
            .putStringSet("izinler", izinler).apply()
    }
    /**
     * Resets every field except sunucu to the defaults that yukle uses, then persists them.
     */
    fun temizle(c: Context) { token = ""; ad = ""; rol = "oyuncu"; rolAdi = "Oyuncu"; izinler = emptySet(); kaydet(c) }

    /**
     * Only keys present in j overwrite state, so {"rol":"sahip"} changes rol and leaves izinler as
     * it was; the result is saved only when c is given.
     */
    fun yetkiIsle(j: JSONObject, c: Context? = null) {
        if (j.has("rol")) rol = j.optString("rol", rol)
        if (j.has("rol_adi")) rolAdi = j.optString("rol_adi", rolAdi)
        if (j.has("sunucu")) sunucu = j.optString("sunucu", sunucu)
        j.optJSONArray("izinler")?.let { a -> izinler = (0 until a.length()).map { a.getString(it) }.toSet() }
        if (c != null) kaydet(c)
    }
    /**
     * "sahip" passes every check, whatever izinler holds.
     */
    fun izin(i: String) = rol == "sahip" || izinler.contains(i)
    val sahip get() = rol == "sahip"

    /**
     * These flags share the "oturum" file, but kaydet writes only its own keys, so temizle leaves
     * them set.
     */
    fun kosullar(c: Context) = c.getSharedPreferences("oturum", Context.MODE_PRIVATE).getBoolean("kosullar", false)
    fun kosullarKabul(c: Context) = c.getSharedPreferences("oturum", Context.MODE_PRIVATE).edit().putBoolean("kosullar", true).apply()
    fun parmakIzi(c: Context) = c.getSharedPreferences("oturum", Context.MODE_PRIVATE).getBoolean("parmak", false)
    fun parmakIziAyarla(c: Context, acik: Boolean) = c.getSharedPreferences("oturum", Context.MODE_PRIVATE).edit().putBoolean("parmak", acik).apply()

    /** sorgu parametrelerini URL kodlayarak birleştirir; null değerler atlanır */
    fun q(vararg p: Pair<String, Any?>): String =
        p.filter { it.second != null }.joinToString("&") {
            // Keys go in as they are and values are encoded, so q("a" to 1, "b" to null, "c" to "x
            // y") gives "a=1&c=x+y".
            it.first + "=" + URLEncoder.encode(it.second.toString(), "UTF-8")
        }

    private fun ac(yol: String, method: String): HttpURLConnection =
        (URL("$ADRES/app/" + yol).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 10000; readTimeout = 60000; useCaches = false
            if (token.isNotEmpty()) setRequestProperty("X-Zalsavik-Token", token)
        }

    private fun oku(c: HttpURLConnection): ByteArray {
        // A missing stream yields an empty array, which then fails JSON parsing in json.
        val st = if (c.responseCode >= 400) c.errorStream else c.inputStream
        return st?.use { it.readBytes() } ?: ByteArray(0)
    }

    private fun json(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        val body = String(oku(c))
        // A non-JSON or empty body becomes ApiHata carrying the status code.
        val o = try { JSONObject(body) } catch (e: Exception) { throw ApiHata("Sunucu yanıtı okunamadı ($code)", code) }
        // Oturum düştüyse: yalnızca bir oturum varken (401) çıkış yap.
        // token boşsa çıkışı tetikleme.
        if (code == 401 && token.isNotEmpty()) oturumDustu()
        // A missing "ok" counts as true, and ok=false without "hata" returns the object normally.
        if (code >= 400 || (!o.optBoolean("ok", true) && o.has("hata"))) {
            throw ApiHata(o.optString("hata", "Hata ($code)"), code)
        }
        return o
    }

    suspend fun get(yol: String): JSONObject = withContext(Dispatchers.IO) {
        // Timeouts and I/O errors become ApiHata with kod 0, while ApiHata from json passes
        // through unchanged.
        try { json(ac(yol, "GET")) } catch (e: ApiHata) { throw e }
        catch (e: Exception) { throw ApiHata("Sunucuya bağlanılamadı") }
    }

    suspend fun post(yol: String, govde: ByteArray, tur: String = "application/json"): JSONObject =
        withContext(Dispatchers.IO) {
            try {
                val c = ac(yol, "POST"); c.doOutput = true
                c.setRequestProperty("Content-Type", tur)
                // Fixed-length mode streams the body unbuffered, so the declared size must equal
                // govde.size.
                c.setFixedLengthStreamingMode(govde.size)
                c.outputStream.use { it.write(govde) }
                json(c)
            } catch (e: ApiHata) { throw e }
            catch (e: Exception) { throw ApiHata("Sunucuya bağlanılamadı") }
        }

    suspend fun post(yol: String, govde: JSONObject): JSONObject = post(yol, govde.toString().toByteArray())

    suspend fun post(yol: String, vararg alanlar: Pair<String, Any?>): JSONObject = post(yol, JSONObject(alanlar.toMap()))

    /** `yol/islem` adresine, [govde] ile doldurulan JSON'u gönderir. */
    suspend fun post(yol: String, islem: String, govde: JSONObject.() -> Unit): JSONObject =
        post("$yol/$islem", JSONObject().apply(govde))

    suspend fun gonder(yol: String, govde: JSONObject): JSONObject = post(yol, govde)

    suspend fun indir(yol: String): ByteArray = withContext(Dispatchers.IO) {
        val c = ac(yol, "GET")
        // Only an error status or non-JSON body throws here; other non-200 replies fall through to
        // reading inputStream.
        if (c.responseCode != 200) json(c)
        // Failures while reading are not wrapped in ApiHata, unlike get and post.
        ByteArrayOutputStream().also { out -> c.inputStream.use { it.copyTo(out) } }.toByteArray()
    }

}
