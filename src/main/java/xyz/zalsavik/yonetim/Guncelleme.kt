/*
 * Checks a server endpoint for a newer release, offers it in a Compose dialog, and on confirmation
 * downloads the APK to the cache directory, checks it against this app's package name and signing
 * certificates, and opens the system installer. GuncellemePenceresi runs denetle once on entering
 * composition, and a non-null reply makes the dialog appear. The update button calls indirVeKur,
 * which streams the file on the IO dispatcher and posts progress fractions on the main dispatcher,
 * where the dialog's state changes. Failures arrive as exception messages that the dialog
 * displays.
 */
package xyz.zalsavik.yonetim

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Uygulama içi güncelleme: sunucuda yeni sürüm varsa APK'yı indir, kurulum ekranını aç. */
object Guncelleme {

    /** Yeni sürüm varsa sunucunun yanıtı, yoksa null (güncelleme yok / sunucuya ulaşılamadı). */
    suspend fun denetle(): JSONObject? = try {
        val j = Api.get("guncelleme")
        // Only a reply whose "surum" exceeds 7 counts; a missing field reads as 0 from optInt, so
        // it gives null, as does any exception.
        if (j.optInt("surum") > 7) j else null
    } catch (e: Exception) { null }

    /** APK'yı indirir (ilerlemeyi bildirir 0f..1f) ve sistem kurulum ekranını açar. */
    @Throws(ApiHata::class)
    suspend fun indirVeKur(c: Context, ilerleme: (Float) -> Unit) {
        // The block returns the verified file, and an ApiHata thrown inside propagates out of
        // withContext to the caller.
        val dosya = withContext(Dispatchers.IO) {
            val dir = File(c.cacheDir, "guncelleme").apply { mkdirs() }
            val f = File(dir, "zalsavik-yonetim.apk")
            val conn = URL("${Api.ADRES}/app/guncelleme/apk").openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 120_000
            // A non-200 status throws before any bytes are written, and the message carries the
            // code.
            if (conn.responseCode != 200) throw ApiHata("Güncelleme indirilemedi (${conn.responseCode})").also { conn.disconnect() }
            // contentLengthLong is -1 when no length is sent; clamping to 1 avoids dividing by
            // zero, and coerceIn then pins progress at 1f, e.g. 65,536 bytes / 1 → 1f.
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
                        // Switching to Main lets the callback write Compose state directly; this
                        // happens once per chunk, about 160 times for a 10 MiB file.
                        withContext(Dispatchers.Main) {
                            ilerleme((okunan.toFloat() / toplam).coerceIn(0f, 1f))
                        }
                    }
                }
            }
            // A mismatched APK is deleted so it never reaches the installer.
            if (!imzaUyuyor(c, f)) {
                f.delete()
                throw ApiHata("İndirilen güncelleme doğrulanamadı")
            }
            f
        }
        // Bu kaynaktan kurulum için ilk seferde kullanıcıdan izin iste.
        if (!c.packageManager.canRequestPackageInstalls()) {
            // Without install permission the settings page for this package opens and the call
            // fails with an instruction, so the next attempt downloads again.
            c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${c.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            throw ApiHata("Önce \"bu kaynaktan yüklemeye izin ver\"i aç, sonra tekrar Güncelle'ye bas.")
        }
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.dosya", dosya)
        // The read-URI grant lets the installer open the content URI; NEW_TASK is needed because c
        // need not be an Activity.
        c.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** İndirilen APK bu uygulamanın paketi mi ve aynı sertifikayla mı imzalanmış. */
    private fun imzaUyuyor(c: Context, apk: File): Boolean {
        val pm = c.packageManager
        // On API 28+ every content signer must be a certificate the installed app holds; older
        // releases compare the full signature sets.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val arsiv = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            if (arsiv.packageName != c.packageName) return false
            val imzalar = arsiv.signingInfo?.apkContentsSigners ?: return false
            // The emptiness check is required because all() on an empty array is true.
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
            a.isNotEmpty() && a == b
        }
    }
}

@Composable
fun GuncellemePenceresi() {
    val ctx = LocalContext.current
    val kapsam = rememberCoroutineScope()
    // yeni drives visibility, ilerleme is null when idle and a 0..1 fraction while downloading,
    // hata holds the last error text.
    var yeni by remember { mutableStateOf<JSONObject?>(null) }
    var ilerleme by remember { mutableStateOf<Float?>(null) }
    var hata by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the check runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) { yeni = Guncelleme.denetle() }

    // Yeni sürüm yoksa pencere gösterilmez
    val j = yeni ?: return
    // A mandatory update hides "Sonra" and ignores outside taps.
    val zorunlu = j.optBoolean("zorunlu")

    AlertDialog(
        onDismissRequest = { if (ilerleme == null && !zorunlu) yeni = null },
        containerColor = Renk.kart,
        title = { Text("Yeni sürüm: ${j.optString("ad", "?")}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Şu anki sürüm: 0.7", color = Renk.soluk, fontSize = 13.sp)
                if (j.optString("notlar").isNotBlank()) Text(j.optString("notlar"), fontSize = 14.sp)
                ilerleme?.let {
                    LinearProgressIndicator({ it }, Modifier.fillMaxWidth(), color = Renk.kirmizi, trackColor = Renk.cizgi)
                    Text("İndiriliyor… %${(it * 100).toInt()}", color = Renk.soluk, fontSize = 12.sp)
                }
                HataYazisi(hata)
            }
        },
        confirmButton = {
            TextButton(enabled = ilerleme == null, onClick = {
                hata = null; ilerleme = 0f
                kapsam.launch {
                    try { Guncelleme.indirVeKur(ctx) { frac -> ilerleme = frac } }
                    catch (e: Exception) { hata = e.message ?: "Güncelleme indirilemedi" }
                    // Cleared after success or failure, re-enabling the button; on success the
                    // installer is already open.
                    ilerleme = null
                }
            }) { Text("Güncelle ve kur") }
        },
        dismissButton = { if (!zorunlu) TextButton(onClick = { yeni = null }) { Text("Sonra") } },
    )
}
