/*
 * Shows a farm screen that reloads its JSON payload every ten seconds into shared state and draws
 * a level header, a storage summary card, tabs and a product list filtered by the chosen tab.
 * Tapping a row opens a single-product dialog, and a flag that the summary card's helper can set
 * opens a confirm dialog for the whole store. Each state value is kept as a MutableState holder.
 * Helper composables get the holder and write to it, while this screen reads the same value
 * through a delegate, so their writes recompose the screen.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/** Ada Çiftçisi: depodaki ürünleri 10 sn'de bir yeniler, sekmelere göre listeler ve satar. */
@Composable
fun CiftciEkrani() {
    // The scope is handed to the helpers so that the coroutines their buttons launch are tied to
    // this composition.
    val scope = rememberCoroutineScope()
    // Parçalar (CiftciEkrani*.kt) durumları tutucularıyla alır; ekran aynı durumları temsilciyle okur.
    val dDurumu = remember { mutableStateOf<JSONObject?>(null) }
    var d by dDurumu
    val hataDurumu = remember { mutableStateOf<String?>(null) }
    var hata by hataDurumu
    val bildirimDurumu = remember { mutableStateOf<String?>(null) }
    var bildirim by bildirimDurumu
    val sekmeDurumu = remember { mutableStateOf("depoda") }
    var sekme by sekmeDurumu
    val seciliDurumu = remember { mutableStateOf<JSONObject?>(null) }
    var secili by seciliDurumu
    val hepsiOnayDurumu = remember { mutableStateOf(false) }
    var hepsiOnay by hepsiOnayDurumu

    // 10 sn'de bir kendi kendine yenile
    LaunchedEffect(Unit) { while (true) { ciftciYukle(dDurumu, hataDurumu); delay(10_000) } }

    // The value is copied into a local because a delegated property cannot be smart-cast. Before
    // the first load it is null, and the else branch then renders with an empty list and kap of 1.
    val data = d
    Column(Modifier.fillMaxSize()) {
        Baslik("Ada Çiftçisi") {
            // The level label appears only once a payload with "var" set to true has arrived.
            if (data != null && data.optBoolean("var")) Text("Sv. ${data.optInt("seviye")}/${data.optInt("en_fazla")}", color = Renk.soluk, fontSize = 13.sp)
        }
        // A null payload fails this check, so the placeholder text shows only for a loaded payload
        // whose "var" is false.
        if (data != null && !data.optBoolean("var")) {
            Kart(Modifier.padding(16.dp)) {
                Text("Bu ada henüz ürün yetiştirmiyor", fontWeight = FontWeight.SemiBold)
            }
        } else {
            // Items are read by index. The range is empty when the payload or its array is
            // missing, so data!! runs only when the array exists.
            val urunler = (0 until (data?.optJSONArray("urunler")?.length() ?: 0)).map { data!!.getJSONArray("urunler").getJSONObject(it) }
            val kap = (data?.optLong("kapasite")) ?: 1L

            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Üst durum şeridi
                Kart(dolgu = 14.dp) {
                    Text(data?.optString("ad") ?: "", color = Renk.soluk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Shows the stored amount over capacity, for example 350 / 1000 when depoda is
                    // 350 and kapasite is 1000.
                    Etiket("${para(data?.optLong("depoda") ?: 0L)} / ${para(kap)}", Renk.yesil, Renk.kart2)
                    CiftciEkraniColumnContent(data, kap, scope, dDurumu, hataDurumu, hepsiOnayDurumu)
                }

                HataYazisi(hata)
                bildirim?.let { Text(it, color = Renk.yesil, fontSize = 13.sp) }

                // Sekmeler
                val sekmeler = listOf("depoda" to "Depodakiler", "hepsi" to "Tüm ürünler", "dolu" to "Dolanlar")
                // Writing sekme recomposes the screen, which re-runs the filter and sort below.
                Sekmeler(sekmeler, sekme) { sekme = it }
            }

            // Listeyi filtrele
            val liste = urunler.filter { u ->
                when (sekme) {
                    "depoda" -> u.optInt("adet") > 0
                    "dolu" -> u.optInt("adet").toLong() >= kap
                    else -> true
                }
            }.sortedByDescending { it.optInt("adet") }

            // weight(1f) gives the list the height left under the header column. The "dolu" tab
            // keeps items whose adet is at least kap, so 1000 of 1000 is included.
            LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The empty message depends on the tab: "depoda" gets its own text and every other
                // tab shares one.
                if (liste.isEmpty()) item {
                    Column(Modifier.padding(16.dp)) {
                        Text(if (sekme == "depoda") "Depoda ürün yok" else "Bu sekmede ürün yok", color = Renk.soluk, fontSize = 12.sp)
                        // The helper gets the tab holder, so it can switch tabs from the empty
                        // state.
                        CiftciEkraniEmptyItem(sekmeDurumu)
                    }
                }
                // Compose requires each key to be unique, so every product needs a distinct "m"
                // value.
                items(liste, key = { it.optString("m") }) { u ->
                    UrunSatiri(u, kap) { secili = u }
                }
            }
        }
    }

    // Tek ürün satış penceresi
    val su = secili
    // The dialog stays up while secili is non-null. Both dismissing it and "Kapat" clear the
    // selection.
    if (su != null) {
        val adet = su.optInt("adet"); val b = su.optDouble("birim")
        AlertDialog(onDismissRequest = { secili = null }, confirmButton = { TextButton(onClick = { secili = null }) { Text("Kapat") } },
            title = { Text(su.optString("ad")) },
            text = {
                CiftciEkraniActions(adet, b, su, scope, dDurumu, bildirimDurumu, hataDurumu, seciliDurumu)
            },
            containerColor = Renk.kart)
    }

    // Tüm depoyu satış onayı
    if (hepsiOnay) {
        // The confirm button's helper gets the dialog flag, message, error and data holders. The
        // text estimates earnings from toplam_deger in the current payload.
        AlertDialog(onDismissRequest = { hepsiOnay = false },
            confirmButton = { CiftciEkraniHepsiOnayButton(scope, hepsiOnayDurumu, bildirimDurumu, hataDurumu, dDurumu) },
            dismissButton = { TextButton(onClick = { hepsiOnay = false }) { Text("Vazgeç") } },
            title = { Text("Tüm depoyu sat") },
            text = { Text("Tahmini kazanç: ${para(d?.optLong("toplam_deger") ?: 0L)} TL. Para hesabına geçer.") },
            containerColor = Renk.kart)
    }
}

@Composable internal fun UrunSatiri(u: JSONObject, kap: Long, onClick: () -> Unit) {
    val adet = u.optInt("adet").toLong()
    // Fill is clamped to 0..1 and the divisor to at least 1, so kapasite 0 does not divide by
    // zero. adet 850 with kap 1000 gives 0.85, and 1200 gives 1.0.
    val doluluk = (adet.toFloat() / kap.coerceAtLeast(1)).coerceIn(0f, 1f)
    // At 1.0 or more the row gets the first colour. Above 0.8 it turns yellow, so 0.85 is yellow
    // and exactly 0.8 stays green.
    val dolulukRengi = if (doluluk >= 1f) Color(0xFFFF5A5A) else if (doluluk > 0.8f) Renk.sari else Renk.yesil
    Column(
        Modifier.fillMaxWidth().background(Renk.kart, RoundedCornerShape(12.dp)).border(1.dp, if (doluluk >= 1f) Color(0xFF5A1A1E) else Renk.cizgi, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp, 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A "kapali" product gets a dimmed name plus the "toplanmıyor" tag.
            Text(u.optString("ad"), modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = if (u.optBoolean("kapali")) Renk.soluk else Renk.yazi)
            if (u.optBoolean("kapali")) Etiket("toplanmıyor", Renk.soluk, Renk.kart2)
            if (u.optBoolean("kilitli")) Etiket("🔒", Renk.tehlike, Renk.tehlikeZ)
            Text("  ${para(adet)}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The lambda form of the progress indicator reads doluluk when it draws.
        LinearProgressIndicator({ doluluk }, Modifier.fillMaxWidth().height(6.dp), color = dolulukRengi, trackColor = Renk.cizgi, drawStopIndicator = {})
        Row(verticalAlignment = Alignment.Top) {
            // minOf keeps free space from going negative. adet 1200 with kap 1000 shows "%100 dolu
            // · 0 yer".
            Text("%${(doluluk * 100).toInt()} dolu · ${para(kap - minOf(adet, kap))} yer", modifier = Modifier.weight(1f), color = Renk.soluk, fontSize = 11.5.sp)
            // The unit price uses two decimals in the Turkish locale, so 2.5 prints as "2,50". The
            // value is birim × adet rounded with Math.round, so 2.5 × 3 = 7.5 becomes 8.
            Text("${"%.2f".format(Locale("tr"), u.optDouble("birim"))} TL · değer ${para(Math.round(u.optDouble("birim") * adet))} TL", color = Renk.soluk, fontSize = 11.5.sp)
        }
    }
}

/**
 * A toggle chip that passes the inverted acik value to onClick and leaves applying it to the
 * caller. When aktif is false, clicks are off, the title is dimmed and the status reads "VIP"
 * instead of Açık or Kapalı.
 */
@Composable internal fun AyarCipi(baslik: String, acik: Boolean, aktif: Boolean, modifier: Modifier, onClick: (Boolean) -> Unit) {
    Column(modifier.background(if (acik) Color(0xFF103A22) else Renk.kart2, RoundedCornerShape(12.dp)).border(1.dp, if (acik) Renk.yesil else Renk.cizgi, RoundedCornerShape(12.dp)).clickable(enabled = aktif) { onClick(!acik) }.padding(8.dp, 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(baslik, color = if (aktif) Renk.yazi else Renk.soluk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(if (!aktif) "VIP" else if (acik) "Açık" else "Kapalı", fontSize = 11.sp, color = if (!aktif || !acik) Renk.soluk else Renk.yesil)
    }
}
