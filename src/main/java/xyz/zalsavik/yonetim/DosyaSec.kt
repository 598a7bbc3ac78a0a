/*
 * Uploads a picked document into the current remote folder. It resolves the display name, reads
 * the bytes on IO, posts them, then reloads the listing. ApiHata clears the status and sets the
 * error instead.
 */
package xyz.zalsavik.yonetim

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Cihazdan seçilen dosyayı geçerli klasöre yükler ve listeyi yeniler.
 * Dosyanın adı seçilen kaynaktan bulunur; bulunamazsa "dosya" kullanılır.
 */
internal suspend fun dosyaSec(
    ctx: Context, uri: Uri,
    durum: MutableState<String?>, yol: MutableState<String>,
    ogeler: MutableState<List<JSONObject>>, secili: MutableState<JSONObject?>,
    hata: MutableState<String?>,
) {
    // A null or empty cursor falls back to "dosya"; a missing name column throws.
    val ad = ctx.contentResolver.query(
        uri, null, null, null, null,
    )?.use { c ->
        if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
    } ?: "dosya"
    // If the source can't be read, the call returns with no status change.
    val veri = withContext(Dispatchers.IO) { dosyaVerisiOku(ctx, uri) } ?: return
    durum.value = "Yükleniyor: $ad (${boyut(veri.size.toLong())})"
    try {
        // Joins with one slash: "/a/" plus "x.txt" gives "/a/x.txt".
        Api.post(
            "dosya/yukle?" + Api.q("yol" to yol.value.trimEnd('/').plus("/").plus(ad)),
            veri, "application/octet-stream"
        )
        durum.value = "$ad yüklendi. Eski dosya yedeklendi."
        dosyalarEkraniYukle(yol, ogeler, secili, hata, yol.value)
    } catch (e: ApiHata) { durum.value = null; hata.value = e.message }
}
