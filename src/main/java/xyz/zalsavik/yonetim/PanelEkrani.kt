/*
 * Builds the main server-administration dashboard as a Compose screen. A polling loop fetches a
 * combined status JSON every five seconds, and the layout reads the latest snapshot to show
 * counters, navigation tiles and recent events. Each tile appears only when the matching Api.izin
 * permission check passes, and navigation is handed to the git callback. Two dialogs, a
 * restart/stop confirmation and an announcement form, post to the "yonetim" endpoint from a scope
 * tied to the screen. Their MutableState holders are passed to PanelContent along with the
 * snapshot.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Agriculture
import androidx.compose.material.icons.outlined.Home
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PanelEkrani(git: (Ekran) -> Unit) {
    // Dialog buttons launch their network calls in this scope, which is cancelled when the screen
    // leaves composition.
    val sc = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Stays null until the first successful fetch, so every read below uses safe calls with
    // defaults.
    var durum by remember { mutableStateOf<JSONObject?>(null) }
    var hata by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState object, not only as a delegate, so it can be passed to PanelContent.
    // It holds the pending command ("stop" or "restart"), and null means the confirmation dialog
    // is closed.
    val onayDurumu = remember { mutableStateOf<String?>(null) }
    var onay by onayDurumu   // dialog açık komut
    // Success message shown in green above the cards. Only the dialog coroutines set it.
    var bildirim by remember { mutableStateOf<String?>(null) }
    // Held as an object for the same reason as onayDurumu: PanelContent receives it, and true
    // shows the announcement dialog.
    val duyuruDurumu = remember { mutableStateOf(false) }
    var duyuru by duyuruDurumu

    // Toplu veri — 5 sn'de bir tazele.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once when the screen enters composition and is
        // cancelled at delay when it leaves.
        while (true) {
            // yetkiIsle runs on each fresh snapshot before the error is cleared. If get throws
            // ApiHata, durum keeps the previous snapshot, so stale numbers stay on screen next to
            // the error text.
            try { durum = Api.get("durum"); Api.yetkiIsle(durum!!, ctx); hata = null }
            catch (e: ApiHata) { hata = e.message }
            delay(5000)
        }
    }

    // Read into a local once per composition so every card below uses the same snapshot.
    val d = durum
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Üst başlık
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(Api.sunucu, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text("${Api.ad} · ${Api.rolAdi}", color = Renk.soluk, fontSize = 13.sp)
            }
        }

        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            HataYazisi(hata)
            bildirim?.let { Text(it, color = Renk.yesil, fontSize = 13.sp) }

            // Sunucu denetimi
            Kart {
                // The server-control card receives the snapshot plus both dialog state holders.
                PanelContent(d, duyuruDurumu, onayDurumu)
            }

            // Oyuna gir
            if (Api.izin("oyunagir")) {
                // Whole row is the click target and navigates to OyunaGir. It is only composed
                // when the "oyunagir" permission is held.
                Row(
                    Modifier.fillMaxWidth()
                        .background(Renk.kirmizi, RoundedCornerShape(18.dp))
                        .clickable { git(Ekran.OyunaGir) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(48.dp).background(Color(0x29FFFFFF), RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.Home, null, tint = Color.White)
                    }
                    Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                        // optBoolean gives false for a missing key and a null snapshot gives null,
                        // so only an explicit true "vekil" selects the first title.
                        Text(if (d?.optBoolean("vekil") == true)
                            "Karakterin adanda" else "Oyuna gir ve adana git",
                            color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Karakterin adada AFK kalsın, ada çalışsın",
                            color = Color(0xFFFFE3E5), fontSize = 13.sp)
                    }
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = Color.White)
                }
            }

            // Ada çiftçisi
            if (Api.izin("ciftci")) {
                Row(
                    Modifier.fillMaxWidth()
                        .background(Renk.kart, RoundedCornerShape(18.dp))
                        .clickable { git(Ekran.Ciftci) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(48.dp).background(Color(0xFF103A22), RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.Agriculture, null, tint = Renk.yesil)
                    }
                    Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                        Text("Ada Çiftçisi", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Stokları gör, ürünlerini sat, ayarları değiştir",
                            color = Renk.soluk, fontSize = 13.sp)
                    }
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = Renk.soluk)
                }
            }

            // Çevrimiçi + gardiyan sayacı — yan yana, eşit genişlik
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Kart(
                    modifier = Modifier.weight(1f).clickable(enabled = Api.izin("oyuncular")) {
                        git(Ekran.Oyuncular) },
                    dolgu = 14.dp,
                ) {
                    // A missing key and a not-yet-loaded snapshot both show 0.
                    val n = d?.optInt("cevrimici") ?: 0
                    Text("Çevrimiçi", color = Renk.soluk, fontSize = 13.sp)
                    Text("$n", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text("dünyada", color = Renk.soluk, fontSize = 12.sp)
                }
                // Without this permission the online card is the only weighted child and takes the
                // full row width. With it, the two cards split the width 1:1.
                if (Api.izin("gardiyan")) {
                    // Gardiyan uyarı sayacı
                    Kart(
                        modifier = Modifier.weight(1f).clickable { git(Ekran.Sohbet) },
                        dolgu = 14.dp,
                    ) {
                        Text("Gardiyan uyarısı", color = Renk.soluk, fontSize = 13.sp)
                        // Same defaulting as the online count: a missing key or null snapshot
                        // gives 0.
                        val n = d?.optInt("gardiyan_saat") ?: 0
                        Text("$n", color = Renk.sari, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        Text("son 1 saatte", color = Renk.soluk, fontSize = 12.sp)
                    }
                }
            }

            // Son olaylar
            if (Api.izin("gardiyan") || Api.izin("konsol")) {
                Kart {
                    Text("Son olaylar", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    val olaylar = d?.optJSONArray("son")
                    // A missing "son" array and an empty one both show the placeholder.
                    if (olaylar == null || olaylar.length() == 0) Bilgi("Henüz olay yok.")
                    else for (i in olaylar.length() - 1 downTo 0) {
                        // Iterates from the last index down, so the array is shown reversed. With
                        // length 3 the rows come from indices 2, 1, 0.
                        val o = olaylar.getJSONObject(i)
                        Row {
                            Text(saat(o.optLong("t")), color = Renk.soluk, fontSize = 13.sp,
                                modifier = Modifier.width(48.dp))
                            // Rows whose "tur" is "gardiyan" are tinted yellow to match the
                            // warning counter.
                            Text(olayMetni(o), fontSize = 13.sp,
                                color = if (o.optString("tur") == "gardiyan") Renk.sari else Renk.yazi)
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
        }
    }

    // Onay diyalogu (yeniden başlat / durdur)
    onay?.let { komut ->
        AlertDialog(
            onDismissRequest = { onay = null },
            confirmButton = {
                Btn(if (komut == "stop") "Durdur" else "Yeniden başlat", 50.dp,
                    zeminRengi = if (komut == "stop") Renk.kirmizi else Renk.kart2,
                    yaziRengi = Color.White) {
                    // The dialog closes before the request starts, so it is not left open during
                    // the network call. The coroutine posts the command captured here.
                    val onaylanan = komut
                    onay = null
                    sc.launch {
                        try {
                            // Sends {"islem": "stop"} or {"islem": "restart"}. The success text is
                            // set only after post returns, and an ApiHata goes to the shared error
                            // line instead.
                            Api.post("yonetim", "sureci") { put("islem", onaylanan) }
                            bildirim = if (onaylanan == "stop") "Durduruluyor" else "Yeniden başlatılıyor"
                        } catch (e: ApiHata) { hata = e.message }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { onay = null }) { Text("Vazgeç") } },
            title = { Text(if (komut == "restart") "Sunucu yeniden başlatılsın mı?" else "Sunucu durdurulsun mu?") },
            text = { Text(if (komut == "restart")
                "Oyuncular yaklaşık 1 dakika oyundan düşer."
            else "Sunucu panelden tekrar başlatılana kadar kapalı kalır.") },
            containerColor = Renk.kart,
        )
    }

    // Duyuru diyalogu
    if (duyuru) {
        // Remembered inside the if, so the text is dropped when the dialog closes and each opening
        // starts empty. The send coroutine holds the state object, so it still reads what was
        // typed.
        var metin by remember { mutableStateOf("") }
        // The text field keeps at most 200 characters: pasting 250 keeps the first 200. Sending
        // posts {"mesaj": metin} and reports success or error like the restart dialog.
        AlertDialog(
            onDismissRequest = { duyuru = false },
            confirmButton = {
                TextButton(onClick = {
                    duyuru = false
                    sc.launch {
                        try {
                            Api.post("yonetim", "duyuru") { put("mesaj", metin) }
                            bildirim = "Duyuru gönderildi"
                        } catch (e: ApiHata) { hata = e.message }
                    }
                }) { Text("Gönder") }
            },
            dismissButton = { TextButton(onClick = { duyuru = false }) { Text("Vazgeç") } },
            title = { Text("Oyunculara duyuru") },
            text = {
                OutlinedTextField(metin, { metin = it.take(200) }, label = { Text("Mesaj") },
                    colors = alanRenkleri())
            },
            containerColor = Renk.kart,
        )
    }
}

/** Sabit yükseklikte, zemin ve yazı rengi verilen düğme. */
@Composable
fun Btn(metin: String, yukseklik: Dp, modifier: Modifier = Modifier, zeminRengi: Color = Renk.kart2,
        yaziRengi: Color = Renk.yazi, tikla: () -> Unit) {
    // heightIn sets only a minimum, so the button can grow taller than yukseklik when its content
    // needs more room. Caller modifiers are applied before it.
    Button(tikla, modifier.heightIn(min = yukseklik), shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = zeminRengi, contentColor = yaziRengi)) {
        Text(metin, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Etiket ve değerden oluşan küçük ölçü kutusu.
@Composable
fun Olcu(ad: String, deger: String, renk: Color, modifier: Modifier) {
    // Caller modifiers such as weight come first, then the rounded background and inner padding.
    Column(
        modifier = modifier.background(Renk.kart2, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // Label in muted color above a bold value in the caller's color, clipped to one line.
        Text(ad, color = Renk.soluk, fontSize = 12.sp)
        // Değer tek satırda kalsın.
        Text(deger, color = renk, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            maxLines = 1)
    }
}

/**
 * Maps role keys to display names. "oyuncu" and the empty string both give "Oyuncu". Any other key
 * is shown as is with its first character uppercased: "mimar" becomes "Mimar". Char.uppercase is
 * locale-invariant, so "izci" becomes "Izci".
 */
fun rolAdi(r: String) = when (r) { "sahip" -> "Sunucu sahibi"; "yonetici" -> "Yönetici";
    "moderator" -> "Moderatör"; "gardiyan" -> "Gardiyan"; "oyuncu", "" -> "Oyuncu"
    else -> r.replaceFirstChar { it.uppercase() } }

/**
 * optString returns an empty string for missing fields, so incomplete events still render. For tur
 * "giris", ad "oyuncu1" and plat "pc" this gives "oyuncu1 girdi · pc", and without plat "oyuncu1
 * girdi". Any unknown tur falls back to "ad: m".
 */
fun olayMetni(o: JSONObject): String {
    val m = o.optString("m")
    val ad = o.optString("ad")
    return when (o.optString("tur")) {
        "giris" -> {
            val plat = o.optString("plat")
            "$ad girdi" + (plat.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: "")
        }
        "cikis" -> "$ad çıktı"
        "gardiyan" -> "Gardiyan · $m"
        else -> "$ad: $m"
    }
}
