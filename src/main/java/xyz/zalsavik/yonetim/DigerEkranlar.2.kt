package xyz.zalsavik.yonetim

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/* ----------------------------------------------------------------------------
   Dosyalar ekrani - dosya gezgini
   ---------------------------------------------------------------------------- */

@Composable
fun DosyalarEkrani(sunucu: Sunucu, aktif: Boolean, bagliMi: Boolean) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    /** Su anki klasor; sunucunun dondurdugu yol. */
    var yol by remember { mutableStateOf("") }
    var liste by remember { mutableStateOf(listOf<JSONObject>()) }
    var secili by remember { mutableStateOf<JSONObject?>(null) }
    var mesaj by remember { mutableStateOf<String?>(null) }

    /** Indirilen dosyayi kaydetmek icin: hangi ad, hangi icerik. */
    var kaydedilecek by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }

    /* Klasorun icerigini ceker. Basarida secim ve mesaj temizlenir,
       ApiHata'da hata mesaji gosterilir. */
    suspend fun yukle(hedef: String) {
        try {
            val j = Api.get("dosya/liste?" + Api.q("yol" to hedef))
            // The path shown is the one the server returns, not the requested target.
            yol = j.getString("yol")
            val ogeler = j.getJSONArray("ogeler")
            liste = (0 until ogeler.length()).map { ogeler.getJSONObject(it) }
            secili = null
            mesaj = null
        } catch (e: ApiHata) {
            mesaj = e.message
        }
    }

    /* Dosya kaydetme (SAF). Bekleyen icerik alinir ve hemen temizlenir;
       kullanici iptal ederse (uri null) bir sey yazilmaz. */
    val kaydet = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val veri = kaydedilecek
        // Cleared before checking the result, so a cancelled save does not leave old content for
        // the next save.
        kaydedilecek = null
        if (uri != null && veri != null) {
            scope.launch {
                mesaj = try {
                    withContext(Dispatchers.IO) {
                        context.contentResolver.openOutputStream(uri)?.use { it.write(veri.second) }
                    }
                    "\"${veri.first}\" kaydedildi."
                } catch (e: IOException) {
                    "Kaydedilemedi: ${e.message ?: e}"
                }
            }
        }
    }

    /* Yukleme icin dosya sec (SAF); secilen dosya su anki klasore gonderilir. */
    val sec = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            scope.launch {
                try {
                    val veri = withContext(Dispatchers.IO) {
                        // openInputStream may return null; that case is reported below instead of
                        // being thrown.
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    }
                    if (veri == null) {
                        mesaj = "Dosya okunamadı."
                        return@launch
                    }
                    // Only the part after the last '/' of the URI's last segment is used as the
                    // name; "dosya" is the fallback.
                    val ad = uri.lastPathSegment?.substringAfterLast('/') ?: "dosya"
                    // An empty path means the root, so no leading slash is added. For example,
                    // with path "" and name "a.txt" the target is "a.txt"; with path "logs" it
                    // becomes "logs/a.txt".
                    Api.post("dosya/yukle?" + Api.q("yol" to if (yol.isEmpty()) ad else "$yol/$ad"), veri)
                    // Reloading shows the uploaded file and clears the selection.
                    yukle(yol)
                } catch (e: ApiHata) {
                    mesaj = e.message
                } catch (e: IOException) {
                    mesaj = e.message
                }
            }
        }
    }

    Row(Modifier.fillMaxWidth()) {
        Button({ sec.launch(arrayOf("*/*")) }, Modifier.weight(1f)) {
            Text("Dosya yükle", fontSize = 12.sp)
        }
        Button({
            // Copied into a local so the null check holds for the coroutine below.
            val d = secili
            if (d == null) {
                mesaj = "Önce bir dosya seç."
                return@Button
            }
            /* Secili dosyayi indirir, sonra kaydetme penceresini acar. */
            scope.launch {
                // optString gives an empty string if the entry has no "ad" field.
                val ad = d.optString("ad")
                try {
                    val veri = Api.indir("dosya/indir?" + Api.q("yol" to if (yol.isEmpty()) ad else "$yol/$ad"))
                    // Must be set before launching the picker, because the save callback reads
                    // this pending name and content.
                    kaydedilecek = ad to veri
                    kaydet.launch(ad)
                } catch (e: ApiHata) {
                    mesaj = e.message
                }
            }
        }, Modifier.weight(1f)) {
            Text("İndir", fontSize = 12.sp)
        }
        OutlinedButton({ scope.launch { yukle(yol) } }, Modifier.weight(1f)) {
            Text("Yenile", fontSize = 12.sp)
        }
    }
}
