/*
 * Draws the body of a farmer card from the JSON object j: a title, the per-product storage figure
 * and sale rate, the total value, three setting chips and a sell-all button. A null j still
 * renders, with "…" and zeros in place of its fields. Each chip passes its JSON key and new value
 * to kapsam.ayar, together with the d and hata states. The button does not sell anything itself;
 * it only sets hepsiOnay to true, leaving the rest to whatever reads that state.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Çiftçi kartının gövdesi — CiftciEkrani'deki `Kart` içeriği. */
@Composable
fun ColumnScope.CiftciEkraniColumnContent(
    j: JSONObject?,
    kap: Long,
    kapsam: CoroutineScope,
    d: MutableState<JSONObject?>,
    hata: MutableState<String?>,
    hepsiOnay: MutableState<Boolean>,
) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // optString gives "" for a missing key, so "…" shows only when j itself is
                        // null.
                        Text(j?.optString("unvan") ?: "…", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Ürün başı depo ${para(kap)} · satış %${j?.optInt("oran") ?: 0}",
                            fontSize = 12.sp, color = Renk.soluk)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("Toplam değer", fontSize = 12.sp, color = Renk.soluk)
                        Text("${para(j?.optLong("toplam_deger") ?: 0)} TL", fontSize = 17.sp,
                            fontWeight = FontWeight.Bold, color = Renk.yesil)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    AyarCipi("Toplama", j?.optBoolean("acik") == true, true, Modifier.weight(1f)) {
                        kapsam.ayar(d, hata, "acik", it)
                    }
                    // For this chip and the next, the third argument comes from the matching
                    // "_izin" key, whereas Toplama passes true there; a null j makes both values
                    // false.
                    AyarCipi("Oto satış", j?.optBoolean("oto_satis") == true, j?.optBoolean("oto_satis_izin") == true, Modifier.weight(1f)) {
                        kapsam.ayar(d, hata, "oto_satis", it)
                    }
                    AyarCipi("Oto öldür", j?.optBoolean("oto_oldurme") == true, j?.optBoolean("oto_oldurme_izin") == true, Modifier.weight(1f)) {
                        kapsam.ayar(d, hata, "oto_oldurme", it)
                    }
                }
                // The button is enabled only when toplam_deger is above 0, so a zero value, a
                // missing key or a null j disables it.
                AnaDugme(
                    "Hepsini sat · ${para(j?.optLong("toplam_deger") ?: 0)} TL",
                    Modifier.fillMaxWidth(), renk = Color(0xFF1F8F4E),
                    enabled = (j?.optLong("toplam_deger") ?: 0) > 0,
                ) { hepsiOnay.value = true }
}
