package xyz.zalsavik.yonetim

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Uygulama içi güncelleme: sunucuda yeni sürüm varsa APK'yı indir, kurulum ekranını aç. */
object Guncelleme {

    /** Yeni sürüm varsa sunucunun yanıtı, yoksa null (güncelleme yok / sunucuya ulaşılamadı). */
    suspend fun denetle(): JSONObject? = try {
        val j = Api.get("guncelleme")
        // Only a response whose "surum" is above 7 is returned; any exception from Api.get also
        // gives null, so callers cannot tell "no update" from a failed request.
        if (j.optInt("surum") > 7) j else null
    } catch (e: Exception) { null }

    /** APK'yı indirir (ilerlemeyi bildirir 0f..1f) ve sistem kurulum ekranını açar. */
    @Throws(ApiHata::class)
    suspend fun indirVeKur(c: Context, ilerleme: (Float) -> Unit) {
        val dosya = withContext(Dispatchers.IO) {
            val dir = File(c.cacheDir, "guncelleme").apply { mkdirs() }
            val f = File(dir, "zalsavik-yonetim.apk")
            val conn = URL("http://203.0.113.10:26035/app/guncelleme/apk").openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 120_000
            if (conn.responseCode != 200) throw ApiHata("Güncelleme indirilemedi (${conn.responseCode})")
            // contentLengthLong is -1 when the length is unknown; raising it to 1 avoids a
            // negative or zero divisor, and the clamp then reports 1f after the first chunk.
            val toplam = conn.contentLengthLong.coerceAtLeast(1L)
            conn.inputStream.use { giris ->
                f.outputStream().use { cikis ->
                    val tampon = ByteArray(65_536)
                    var okunan = 0L
                    while (true) {
                        val n = giris.read(tampon)
                        if (n < 0) break
                        cikis.write(tampon, 0, n)
                        okunan += n
                        // The callback runs on the main thread once per chunk of up to 64 KiB.
                        withContext(Dispatchers.Main) {
                            ilerleme((okunan.toFloat() / toplam).coerceIn(0f, 1f))
                        }
                    }
                }
            }
            // A file that fails the package or signer check is deleted, so it is never handed to
            // the installer.
            if (!imzaUyuyor(c, f)) {
                f.delete()
                throw ApiHata("İndirilen güncelleme doğrulanamadı")
            }
            f
        }
        // Bu kaynaktan kurulum için ilk seferde kullanıcıdan izin iste.
        if (!c.packageManager.canRequestPackageInstalls()) {
            c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${c.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Throwing after opening settings stops this attempt; the user must grant permission
            // and press again.
            throw ApiHata("Önce \"bu kaynaktan yüklemeye izin ver\"i aç, sonra tekrar Güncelle'ye bas.")
        }
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.dosya", dosya)
        c.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** İndirilen APK bu uygulamanın paketi mi ve aynı sertifikayla mı imzalanmış. */
    private fun imzaUyuyor(c: Context, apk: File): Boolean {
        val pm = c.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val arsiv = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            if (arsiv.packageName != c.packageName) return false
            val imzalar = arsiv.signingInfo?.apkContentsSigners ?: return false
            // Every signer of the archive must be a certificate of the installed package; an empty
            // list is refused.
            imzalar.isNotEmpty() && imzalar.all {
                pm.hasSigningCertificate(c.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
            }
        } else {
            @Suppress("DEPRECATION")
            val arsiv = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
            if (arsiv.packageName != c.packageName) return false
            @Suppress("DEPRECATION")
            val kendi = pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val a = arsiv.signatures?.toSet() ?: return false
            @Suppress("DEPRECATION")
            val b = kendi.signatures?.toSet() ?: return false
            // Before API 28 the signature sets must match exactly.
            a.isNotEmpty() && a == b
        }
    }
}
