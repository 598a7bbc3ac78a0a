/*
 * Shows stock and sale controls for one selected product. It offers a fixed, a half and a full
 * sale through sat, and a collection toggle through ayar. Each action names the product by its "m"
 * field and clears secili afterwards, which closes the selection.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.Locale
import kotlin.math.max

@Composable
internal fun CiftciEkraniActions(adet: Int, birim: Double, u: JSONObject, kapsam: CoroutineScope, d: MutableState<JSONObject?>, bildirim: MutableState<String?>, hata: MutableState<String?>, secili: MutableState<JSONObject?>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // If d holds no JSON yet, the capacity shows as 0. The unit price uses the Turkish locale,
        // so 2.5 appears as "2,50".
        Text("Depoda " + para(adet.toLong()) + " / " + para(d.value?.optLong("kapasite") ?: 0L) + " · birim " + String.format(Locale("tr"), "%.2f", birim) + " TL", color = Renk.acik, fontSize = 13.sp)

        if (u.optBoolean("kilitli")) {
            Text("🔒 Bu ürünü satmak için ada seviyen yetmiyor.", color = Renk.tehlike, fontSize = 13.sp)
        }

        // The sale buttons appear only while stock is positive, so an empty depot shows just the
        // lock note and the toggle.
        if (adet > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                val sat64 = remember(kapsam, u) { {
                    sat(kapsam, bildirim, hata, d, u.optString("m"), 64)
                    secili.value = null
                } }
                IkinciDugme("64 sat", Modifier.weight(1f), tikla = sat64)
                // adet is a key because the half is computed from it when the lambda is built. For
                // adet 1, 1 / 2 gives 0 and max raises it to 1; adet 5 sends 2.
                val yarisiniSat = remember(kapsam, u, adet) { {
                    sat(kapsam, bildirim, hata, d, u.optString("m"), max(1, adet / 2))
                    secili.value = null
                } }
                IkinciDugme("Yarısını", Modifier.weight(1f), tikla = yarisiniSat)
            }
        }

        if (adet > 0) {
            val hepsiniSat = remember(kapsam, u) { {
                sat(kapsam, bildirim, hata, d, u.optString("m"), 0)
                secili.value = null
            } }
            // The label's price is adet × birim rounded to whole lira, so 3 at 2.5 shows 8 TL,
            // while sat receives 0 as the amount.
            AnaDugme("Hepsini sat · " + para(Math.round(adet * birim)) + " TL", Modifier.fillMaxWidth(), Color(0xFF1F8F4E), tikla = hepsiniSat)
        }

        val kapali = u.optBoolean("kapali")
        // kapali is a key so the captured flag matches the label; the request always sends its
        // opposite.
        val toplamaDegistir = remember(kapsam, u, kapali) { {
            ayar(kapsam, d, hata, "kapali:" + u.optString("m"), !kapali)
            secili.value = null
        } }
        IkinciDugme(if (kapali) "Toplamayı aç" else "Bu ürünü toplama", Modifier.fillMaxWidth(),
            if (kapali) Renk.yesil else Renk.java, tikla = toplamaDegistir)
    }
}
