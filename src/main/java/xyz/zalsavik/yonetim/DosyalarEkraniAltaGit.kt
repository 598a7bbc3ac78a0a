/*
 * Enters a subfolder by reloading the listing at the current path joined with the tapped item's
 * name.
 */
package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Klasöre gir */
internal suspend fun dosyalarEkraniAltaGit(
    o: JSONObject, yol: MutableState<String>, ogeler: MutableState<List<JSONObject>>,
    secili: MutableState<JSONObject?>, hata: MutableState<String?>
) {
    // Example: path /a and item name b give /a/b.
    val yeni = yol.value + "/" + o.optString("ad")
    dosyalarEkraniYukle(yol, ogeler, secili, hata, yeni)
}
