/*
 * Draws one list row from a JSON entry. Folders show their item count, and files show their
 * formatted size and time. The click handler and the selection state are passed on to DosyaSatiri.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Listenin tek öğesini satır olarak çizer; klasörler için öğe sayısı,
 * dosyalar için boyut ve tarih gösterilir.
 */
@Composable
fun LazyItemScope.DosyaOgesi(
    items: List<JSONObject>,
    i: Int,
    kapsam: CoroutineScope,
    secili: MutableState<JSONObject?>,
    yol: MutableState<String>,
    ogeler: MutableState<List<JSONObject>>,
    hata: MutableState<String?>,
) {
    val o = items[i]
    val dizin = o.optBoolean("klasor")
    val ad = o.optString("ad")
    // The opt getters turn missing keys into false, 0 or an empty name.
    val altbilgi = if (dizin) "Klasör · ${o.optInt("oge")} öğe" else
        "${boyut(o.optLong("boyut"))} · ${tarih(o.optLong("t"))}"
    val seciliSatir = secili.value == o
    // Remembered per flag, scope and entry; each click builds the handler afresh and invokes it.
    val click = remember(dizin, kapsam, o) {
        { dosyalarEkraniSatirTiklama(dizin, kapsam, o, yol, ogeler, secili, hata)() }
    }
    DosyaSatiri(ad, altbilgi, dizin, seciliSatir, click)
}
