/*
 * Draws one console row from items[i]: a grey monospace timestamp from field t, then the message m
 * coloured by the row's type.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun KonsolItemContent(scope: LazyItemScope, i: Int, items: List<JSONObject>) {
    // i must be a valid index into items or this throws.
    val j = items[i]
    // Top alignment keeps the timestamp on the first line when the message wraps.
    Row(verticalAlignment = Alignment.Top) {
        // optLong gives 0 when t is missing or not numeric, and saatSn formats that 0.
        Text(saatSn(j.optLong("t")),
            color = Color(0xFF6B7280), fontFamily = mono, fontSize = 11.sp,
            modifier = Modifier.padding(end = 6.dp))
        val m = j.optString("m")
        // Satırın rengi türüne göre seçilir.
        val renk = when (tur(j)) {
            "sohbet" -> Renk.yesil
            "giris" -> Renk.bedrock
            "uyari" -> Renk.sari
            "hata" -> Color(0xFFFF6B73)
            else -> Renk.acik
        }
        // A fixed 16sp line height keeps wrapped message lines evenly spaced.
        Text(m, color = renk, fontFamily = mono, fontSize = 11.5.sp,
            lineHeight = 16.sp)
    }
}
