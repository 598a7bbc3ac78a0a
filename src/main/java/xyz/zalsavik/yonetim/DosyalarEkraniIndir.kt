/*
 * Downloads the selected file from the current folder, keeps its name and bytes in indirilecek,
 * then opens the save dialog with the file name as suggestion.
 */
package xyz.zalsavik.yonetim

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Seçili dosyayı indirip kaydetme penceresini aç. */
internal suspend fun dosyalarEkraniIndir(
    dosya: JSONObject, kaydet: ManagedActivityResultLauncher<String, Uri?>,
    durum: MutableState<String?>, yol: MutableState<String>,
    indirilecek: MutableState<Pair<String, ByteArray>?>, hata: MutableState<String?>
) {
    try {
        durum.value = "İndiriliyor…"
        val path = yol.value + "/" + dosya.optString("ad")
        val bytes = Api.indir("dosya/indir?" + Api.q("yol" to path))
        // Set before launch, so the bytes are already held when the save dialog returns.
        indirilecek.value = dosya.optString("ad") to bytes
        kaydet.launch(dosya.optString("ad"))
    } catch (e: ApiHata) {
        // On failure the progress text is cleared and the error message is shown instead.
        durum.value = null
        hata.value = e.message
    }
}
