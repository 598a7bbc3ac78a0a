/*
 * Draws one chat message as a rounded, full-width card: a header row with the sender, a platform
 * tag and the time, then the message text, plus a long press that may pass the sender's name to a
 * callback.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Bir sohbet mesajı: gönderenin adı ve platformu, saat ve metin. Uzun basınca, SohbetIslemClick'in
 * kuralı izin verirse gönderenin adı [sec]'e verilir (ceza penceresi için).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SohbetSatiri(m: JSONObject, sec: (String) -> Unit) {
    // Only a tur of exactly gardiyan switches to the javaZ background and the sari name colour; a
    // missing tur reads as an empty string and gets the normal card colours.
    val gardiyan = m.optString("tur") == "gardiyan"
    // A fresh state holder is made on each long press, and sec runs only if the action returned by
    // SohbetIslemClick(m, hedef) has left a non-null name in it.
    Column(
        Modifier.fillMaxWidth()
            .background(if (gardiyan) Renk.javaZ else Renk.kart, RoundedCornerShape(12.dp))
            .combinedClickable(onClick = SohbetBosIslem, onLongClick = {
                val hedef = mutableStateOf<String?>(null)
                SohbetIslemClick(m, hedef)()
                hedef.value?.let(sec)
            })
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(m.optString("ad"), color = if (gardiyan) Renk.sari else Renk.yazi,
                fontWeight = FontWeight.Bold, fontSize = 13.sp)
            PlatformEtiketi(m.optString("plat"))
            // The weighted spacer pushes the time to the right end of the row.
            Spacer(Modifier.weight(1f))
            // A missing t field reads as 0 before it is passed to saat.
            Text(saat(m.optLong("t")), color = Renk.soluk, fontSize = 11.sp)
        }
        Text(m.optString("m"), color = Renk.acik, fontSize = 14.sp)
    }
}
