package xyz.zalsavik.yonetim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun GuncellemePenceresi() {
    val ctx = LocalContext.current
    val kapsam = rememberCoroutineScope()
    var yeni by remember { mutableStateOf<JSONObject?>(null) }
    // Null means no download is running. While it is non-null, the install button is disabled and
    // the dialog cannot be dismissed.
    var ilerleme by remember { mutableStateOf<Float?>(null) }
    var hata by remember { mutableStateOf<String?>(null) }

    // Runs once when the dialog first enters composition, so the update check is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { yeni = Guncelleme.denetle() }

    // Yeni sürüm yoksa pencere gösterilmez
    val j = yeni ?: return
    // A missing key reads as false. A mandatory update hides "Sonra" and ignores outside
    // dismissal.
    val zorunlu = j.optBoolean("zorunlu")

    AlertDialog(
        onDismissRequest = { if (ilerleme == null && !zorunlu) yeni = null },
        containerColor = Renk.kart,
        title = { Text("Yeni sürüm: ${j.optString("ad", "?")}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Şu anki sürüm: 0.7", color = Renk.soluk, fontSize = 13.sp)
                if (j.optString("notlar").isNotBlank()) Text(j.optString("notlar"), fontSize = 14.sp)
                ilerleme?.let {
                    LinearProgressIndicator({ it }, Modifier.fillMaxWidth(), color = Renk.kirmizi, trackColor = Renk.cizgi)
                    // Truncates the fraction, so 0.427 shows as %42.
                    Text("İndiriliyor… %${(it * 100).toInt()}", color = Renk.soluk, fontSize = 12.sp)
                }
                HataYazisi(hata)
            }
        },
        confirmButton = {
            TextButton(enabled = ilerleme == null, onClick = {
                hata = null; ilerleme = 0f
                kapsam.launch {
                    try { Guncelleme.indirVeKur(ctx) { frac -> ilerleme = frac } }
                    catch (e: Exception) { hata = e.message ?: "Güncelleme indirilemedi" }
                    // Runs after both success and failure, which re-enables the button and
                    // dismissal.
                    ilerleme = null
                }
            }) { Text("Güncelle ve kur") }
        },
        dismissButton = { if (!zorunlu) TextButton(onClick = { yeni = null }) { Text("Sonra") } },
    )
}
