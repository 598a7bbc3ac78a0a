/*
 * Fetches one folder listing for a requested path and writes the result into four state holders
 * owned by the caller.
 */
package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Klasörün içeriğini yükler; yol, sunucunun döndürdüğü adla güncellenir ve seçim temizlenir. */
internal suspend fun dosyalarEkraniYukle(
    yol: MutableState<String>, ogeler: MutableState<List<JSONObject>>,
    secili: MutableState<JSONObject?>, hata: MutableState<String?>, hedef: String
) {
    try {
        // If this call raises ApiHata, none of the four writes below happen and only the error
        // text is set.
        val j = Api.get("dosya/liste?" + Api.q("yol" to hedef))
        val a = j.getJSONArray("ogeler")
        ogeler.value = (0 until a.length()).map { a.getJSONObject(it) }
        yol.value = j.getString("yol")
        secili.value = null
        hata.value = null
    } catch (e: ApiHata) { hata.value = e.message }
}
