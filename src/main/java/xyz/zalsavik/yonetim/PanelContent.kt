/*
 * Renders the server status panel from a status JSON object, where null means no status has
 * arrived yet and each value falls back to a placeholder. The first row shows a connection dot, a
 * label and the uptime, the second row shows three metric tiles, and the third row shows buttons
 * gated by Api.izin checks. The buttons take no action themselves: they write into caller-owned
 * MutableState holders, so the caller decides what follows.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

/** Sunucu durumu: çalışıyor mu + TPS/RAM/CPU, yetkiye göre duyuru ve güç düğmeleri. */
@Composable
internal fun ColumnScope.PanelContent(
    durum: JSONObject?,
    duyuru: MutableState<Boolean>,
    onay: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(if (durum != null) Renk.yesil else Renk.soluk, CircleShape))
        Text(
            if (durum != null) "  Sunucu çalışıyor" else "  Bağlanıyor…",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        if (durum != null) {
            Text(
                "açık ${sure(durum.optLong("acik_ms"))}",
                color = Renk.soluk,
                fontSize = 13.sp,
            )
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // When durum is null, tps is 0.0, so the tile is yellow even though it shows "-".
        val tps = durum?.optDouble("tps") ?: 0.0
        Olcu(
            "TPS",
            if (durum == null) {
                "-"
            } else {
                String.format(Locale.ROOT, "%.1f", tps)
            },
            if (tps >= 18.0) Renk.yesil else Renk.sari,
            Modifier.weight(1f),
        )
        Olcu(
            "RAM",
            if (durum == null) {
                "-"
            } else {
                // Both values are divided by 1024.0, and the Turkish locale uses a comma
                // separator, so 3584 and 8192 render as "3,5 / 8 GB".
                String.format(
                    Locale("tr"),
                    "%.1f / %.0f GB",
                    durum.optLong("ram") / 1024.0,
                    durum.optLong("ram_max") / 1024.0,
                )
            },
            Renk.yazi,
            Modifier.weight(1f),
        )
        // A negative cpu value shows "-", and the percent sign comes before the number, so 42
        // renders as "%42".
        Olcu(
            "CPU",
            if (durum == null || durum.optLong("cpu") < 0) "-" else "%${durum.optLong("cpu")}",
            Renk.yazi,
            Modifier.weight(1f),
        )
    }

    if (Api.izin("duyuru") || Api.izin("guc")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (Api.izin("duyuru")) {
                IkinciDugme("Duyuru", Modifier.weight(1f)) { duyuru.value = true }
            }
            if (Api.izin("guc")) {
                // onay holds the command string, either "restart" or "stop", and its weight of
                // 1.3f gives the longer label more width.
                IkinciDugme("Yeniden başlat", Modifier.weight(1.3f)) {
                    onay.value = "restart"
                }
                IkinciDugme("Durdur", Modifier.weight(1f), Renk.tehlike, Renk.tehlikeZ) {
                    onay.value = "stop"
                }
            }
        }
    }
}
