/*
 * Moves up one folder level and reloads the listing there.
 */
package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Üst klasöre git */
internal suspend fun dosyalarEkraniUstKlasoreGit(
    yol: MutableState<String>, ogeler: MutableState<List<JSONObject>>, secili: MutableState<JSONObject?>,
    hata: MutableState<String?>
) {
    // Example: /a/b gives /a; /a gives an empty string, so root / is used.
    val ust = yol.value.substringBeforeLast('/', "").ifEmpty { "/" }
    dosyalarEkraniYukle(yol, ogeler, secili, hata, ust)
}
