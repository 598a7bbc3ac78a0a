/*
 * Draws a rank picker inside a column: a header, one button per rank from the caller's list (three
 * per row), a duration tab selector and a save button. The chosen rank and duration go into
 * MutableState objects the caller owns, so this class keeps no state of its own. The save button
 * starts rutbeKaydet in the given coroutine scope and passes it the name and those states.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private class OyuncuEkraniSutunIcerigi(
    private val kapsam: CoroutineScope,
    private val ad: String,
    private val rutbeler: MutableState<List<String>>,
    private val secili: MutableState<String>,
    private val sure: MutableState<String>,
    private val bildirim: MutableState<String>,
    private val d: MutableState<JSONObject?>,
    private val hata: MutableState<String?>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function from the caller's
     * column.
     */
    @Composable
    operator fun invoke(sutun: ColumnScope) {
        Row(verticalAlignment = Alignment.Top) {
            Text("Rütbe", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text("LuckPerms", color = Renk.soluk, fontSize = 12.sp)
        }
        // Reading rutbeler.value here makes this composable redraw when the rank list changes; an
        // empty list draws no button rows.
        val liste = rutbeler.value
        // Rütbe butonları üçerli satırlara bölünür
        liste.map { it to grupAdi(it) }.chunked(3).forEach { satir ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each pair holds the stored rank id g and its display name from grupAdi. For
                // example, seven ranks give rows of 3, 3 and 1, and the last row gets two spacers
                // so its button keeps one third of the width.
                satir.forEach { (g, adi) ->
                    val aktif = g == secili.value
                    // A button is highlighted only when its id equals secili.value. The click
                    // lambda is remembered per id, so a button that now shows a different rank
                    // gets a new lambda.
                    OutlinedButton(remember(g) { { secili.value = g } },
                        modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (aktif) Color(0xFF3A0D10) else Renk.kart2,
                            contentColor = if (aktif) Color.White else Renk.acik
                        ),
                        border = BorderStroke(if (aktif) 2.dp else 1.dp,
                            if (aktif) Renk.kirmizi else Renk.cizgi),
                        contentPadding = PaddingValues(4.dp)
                    ) { Text(adi) }
                }
                // Eksik kalan hücreler boşlukla doldurulur
                repeat(3 - satir.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Süre", Modifier.weight(1f))
            // The first value of each pair ("7d", "30d", "kalici") is stored in sure, and the
            // second is the label shown on the tab.
            Sekmeler(listOf(
                "7d" to "7 gün", "30d" to "30 gün", "kalici" to "Kalıcı"
            ), secili = sure.value,
                sec = remember { { v: String -> sure.value = v } })
        }
        AnaDugme("Rütbeyi kaydet", Modifier.fillMaxWidth(),
            tikla = remember(kapsam, ad) {
                {
                    // Every tap launches a new coroutine in kapsam, and the lambda is rebuilt only
                    // when the scope or the name changes.
                    kapsam.launch {
                        rutbeKaydet(ad, secili, sure, bildirim, d, hata)
                    }
                }
            }
        )
    }
}
