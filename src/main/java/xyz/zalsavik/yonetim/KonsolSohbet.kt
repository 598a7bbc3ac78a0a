/*
 * Compose screens for managing a game server: a console view and a chat view, plus the penalty
 * dialog opened from chat. The console and chat screens each poll the API every 2 seconds from a
 * LaunchedEffect. Each poll asks for entries after a cursor kept in Tampon and appends them to a
 * shared buffer there, so the buffer and cursor outlive the screen. Each screen then filters that
 * buffer for the selected chip or tab and scrolls to the newest row. GonderSatiri is the input row
 * both screens use to send a command or a chat message through the same API.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps its own text state and calls gonder with the trimmed text, so "  list " is sent as "list"
 * and blank input sends nothing. The field is cleared before the send coroutine starts, so it is
 * empty even if the send fails; callers catch their own errors inside gonder.
 */
@Composable
fun GonderSatiri(ipucu: String, mono: Boolean = false, gonder: suspend (String) -> Unit) {
    val kapsam = rememberCoroutineScope()
    var metin by remember { mutableStateOf("") }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = metin,
            onValueChange = { metin = it },
            modifier = Modifier.weight(1f),
            textStyle = LocalTextStyle.current.copy(fontFamily = if (mono) xyz.zalsavik.yonetim.mono else null, fontSize = 15.sp),
            placeholder = { Text(ipucu, color = Renk.soluk) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = alanRenkleri(),
        )
        FilledIconButton(
            onClick = {
                val g = metin.trim()
                if (g.isNotEmpty()) { metin = ""; kapsam.launch { gonder(g) } }
            },
            modifier = Modifier.size(54.dp),
            shape = RoundedCornerShape(14.dp),
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Renk.kirmizi),
        ) {
            Icon(Icons.Filled.KeyboardArrowUp, "Gönder")
        }
    }
}

@Composable
fun KonsolEkrani() {
    // Holds "hepsi" or one of the strings tur() can return; "hepsi" disables filtering.
    var filtre by remember { mutableStateOf("hepsi") }
    // Shared by polling and command sending: a successful poll resets it to null, so a command
    // error shown below disappears by the next successful poll.
    var hata by remember { mutableStateOf<String?>(null) }
    val listeState = rememberLazyListState()

    // Takip: her 2 saniyede yeni satırları tampona ekle.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                // The request asks for lines after konsolSon; the response's "son" advances the
                // cursor, and if "son" is absent optLong keeps the old value.
                val j = Api.get("konsol?" + Api.q("son" to Tampon.konsolSon))
                val diz = j.getJSONArray("satirlar")
                for (i in 0 until diz.length()) Tampon.konsol.add(diz.getJSONObject(i))
                // Caps the buffer at 1500 by dropping the oldest lines: 1490 held plus 20 new
                // gives 1510, and 10 are removed from the front.
                while (Tampon.konsol.size > 1500) Tampon.konsol.removeAt(0)
                Tampon.konsolSon = j.optLong("son", Tampon.konsolSon)
                hata = null
            } catch (e: ApiHata) { hata = e.message }
            delay(2000)
        }
    }

    // Recomputed on every recomposition from the shared buffer; with "hepsi" every line passes,
    // otherwise only lines whose tur() equals the chip key.
    val gorunen = Tampon.konsol.filter { filtre == "hepsi" || tur(it) == filtre }
    // Re-runs when the visible count or its newest item changes, then scrolls to the newest item.
    LaunchedEffect(gorunen.size, gorunen.lastOrNull()) { if (gorunen.isNotEmpty()) listeState.animateScrollToItem(gorunen.size - 1) }

    Column(Modifier.fillMaxSize()) {
        Baslik("Konsol") {
            // Canlı / bağlantı yok göstergesi.
            Box(Modifier.size(8.dp).background(if (hata == null) Renk.yesil else Renk.sari, CircleShape))
            Text(
                if (hata == null) "  Canlı" else "  Bağlantı yok",
                color = if (hata == null) Renk.yesil else Renk.sari, fontSize = 13.sp,
            )
        }

        // Filtre çipleri.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // There is no chip for "bilgi", so lines classified as "bilgi" show only under "Tümü".
            listOf("hepsi" to "Tümü", "uyari" to "Uyarı", "hata" to "Hata", "sohbet" to "Sohbet", "giris" to "Giriş")
                .forEach { (v, ad) ->
                    FilterChip(
                        selected = filtre == v, onClick = { filtre = v }, label = { Text(ad) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Renk.kart, labelColor = Renk.acik,
                            selectedContainerColor = Renk.kirmizi, selectedLabelColor = Color.White,
                        ),
                    )
                }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
                .background(Color(0xFF08090B), RoundedCornerShape(16.dp))
                .border(1.dp, Color(0xFF23262D), RoundedCornerShape(16.dp))
                .padding(10.dp),
            state = listeState,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Rows are keyed by their "id" so existing rows keep their identity while new lines
            // are appended and old ones trimmed.
            items(gorunen.size, key = { gorunen[it].optLong("id") }) { KonsolItemContent(this, it, gorunen) }
        }

        // Hızlı komut düğmeleri.
        val kapsam = rememberCoroutineScope()
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each button sends its fixed text as the "c" parameter of the same endpoint the typed
            // command uses.
            listOf("list", "zalsavik yenile", "tps", "save-all", "is admin recalc *").forEach { c ->
                IkinciDugme(c, tikla = {
                    kapsam.launch {
                        try { Api.get("komut?" + Api.q("c" to c)) } catch (e: ApiHata) { hata = e.message }
                    }
                })
            }
        }
        // Yalnızca komut ve yetki hataları burada gösterilir.
        HataYazisi(hata?.takeIf { it.contains("komut", true) || it.contains("yetki", true) })
        // Typed commands use the monospace font and report failures through the shared hata state.
        GonderSatiri("Komut yaz (/ olmadan)", mono = true) { c ->
            try { Api.get("komut?" + Api.q("c" to c)) } catch (e: ApiHata) { hata = e.message }
        }
    }
}

/** Konsol satırının türünü seviyesine ve metnine göre belirler. */
internal fun tur(s: JSONObject): String {
    val m = s.optString("m"); val level = s.optString("s")
    // Level checks come first, so an ERROR line containing "left the game" is "hata", not "giris".
    if (level == "ERROR" || level == "FATAL") return "hata"
    if (level == "WARN") return "uyari"
    if (m.contains("logged in with entity") || m.contains("left the game") || m.contains("lost connection")) return "giris"
    // "Steve » hi" is chat here; a line starting with "[" fails this check and falls through to
    // the next one.
    if (m.contains("» ") && !m.startsWith("[")) return "sohbet"
    // For example "[Not Secure] <Steve> hi" fails the previous check because it starts with "[",
    // but matches here and is classified as chat.
    if (m.contains("[Not Secure]") || m.startsWith("<")) return "sohbet"
    return "bilgi"
}

@Composable
fun SohbetEkrani() {
    // Tab key: "genel", "gardiyan" or "giris".
    var sekme by remember { mutableStateOf("genel") }
    var hata by remember { mutableStateOf<String?>(null) }
    var sunucuAdina by remember { mutableStateOf(false) }
    var cezaHedef by remember { mutableStateOf<String?>(null) }
    val listeState = rememberLazyListState()

    // Same polling pattern as the console, with its own cursor sohbetSon and a 400-message cap.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                val j = Api.get("sohbet?" + Api.q("son" to Tampon.sohbetSon))
                val diz = j.getJSONArray("mesajlar")
                for (i in 0 until diz.length()) Tampon.sohbet.add(diz.getJSONObject(i))
                while (Tampon.sohbet.size > 400) Tampon.sohbet.removeAt(0)
                Tampon.sohbetSon = j.optLong("son", Tampon.sohbetSon)
                hata = null
            } catch (e: ApiHata) { hata = e.message }
            delay(2000)
        }
    }

    // Messages whose "tur" matches none of these tab cases never appear; "genel" combines chat and
    // gardiyan messages.
    val gorunen = Tampon.sohbet.filter {
        when (sekme) {
            "gardiyan" -> it.optString("tur") == "gardiyan"
            "giris" -> it.optString("tur") in listOf("giris", "cikis")
            else -> it.optString("tur") == "sohbet" || it.optString("tur") == "gardiyan"
        }
    }
    LaunchedEffect(gorunen.size, gorunen.lastOrNull()) { if (gorunen.isNotEmpty()) listeState.animateScrollToItem(gorunen.size - 1) }

    Column(Modifier.fillMaxSize()) {
        Baslik("Sohbet")
        Box(Modifier.padding(horizontal = 16.dp)) {
            val sekmeler = buildList {
                add("genel" to "Genel")
                // The Gardiyan tab is offered only when the gardiyan permission is granted.
                if (Api.izin("gardiyan")) add("gardiyan" to "Gardiyan")
                add("giris" to "Giriş/çıkış")
            }
            Sekmeler(sekmeler, sekme) { sekme = it }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            state = listeState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // SohbetSatiri reports a name through its callback, which opens the penalty dialog for
            // that name.
            items(gorunen, key = { it.optLong("id") }) { mesaj ->
                SohbetSatiri(mesaj) { cezaHedef = it }
            }
        }

        if (Api.izin("sohbet_yaz")) {
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Gönderen: ", color = Renk.soluk, fontSize = 12.sp)
                // Only users with the duyuru permission can switch to sending as the server; for
                // others the click does nothing and their own name stays shown.
                TextButton(onClick = { if (Api.izin("duyuru")) sunucuAdina = !sunucuAdina }) {
                    Text(
                        if (sunucuAdina) "${Api.sunucu} (sunucu)" else Api.ad,
                        color = Renk.yazi, fontSize = 12.sp,
                    )
                }
                if (Api.izin("ceza")) Text("· mesaja uzun bas: ceza", color = Renk.soluk, fontSize = 12.sp)
            }
        }
        HataYazisi(hata)
        if (Api.izin("sohbet_yaz")) {
            GonderSatiri("Oyuna mesaj yaz…") { m ->
                try {
                    // The sender choice is sent as 1 or 0 in the "sunucu" parameter.
                    Api.get("sohbet/gonder?" + Api.q("m" to m, "sunucu" to if (sunucuAdina) 1 else 0))
                } catch (e: ApiHata) { hata = e.message }
            }
        } else {
            Bilgi("Bu sunucuda sohbete yazma iznin yok.")
        }
    }

    // The dialog is shown while cezaHedef is set; closing it clears cezaHedef, which removes the
    // dialog.
    cezaHedef?.let { hedef -> CezaPenceresi(hedef) { cezaHedef = null } }
}

/**
 * A dialog with reason and duration fields and four action buttons; each press calls uygula, which
 * sends one request and shows the outcome in sonuc. The dialog stays open after an action, so
 * several actions can be applied in a row until Kapat or dismissal calls kapat.
 */
@Composable
fun CezaPenceresi(ad: String, kapat: () -> Unit) {
    val kapsam = rememberCoroutineScope()
    var sebep by remember { mutableStateOf("") }
    var sure by remember { mutableStateOf("1h") }
    var sonuc by remember { mutableStateOf<String?>(null) }

    // Builds the request from the current ad, sure and sebep, so every action type sends the same
    // duration and reason.
    fun uygula(tur: String): Job =
        kapsam.launch {
            try {
                Api.get("ceza?" + Api.q("tur" to tur, "ad" to ad, "sure" to sure, "sebep" to sebep))
                // The "Uygulandı" prefix is what the result text checks to pick green instead of
                // the danger color.
                sonuc = "Uygulandı: $tur"
            } catch (e: ApiHata) { sonuc = e.message }
        }
    AlertDialog(
        onDismissRequest = kapat,
        confirmButton = { TextButton(onClick = kapat) { Text("Kapat", color = Renk.soluk) } },
        title = { Text("$ad · ceza") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = sebep, onValueChange = { sebep = it.take(120) },
                    label = { Text("Sebep") }, singleLine = true, colors = alanRenkleri(),
                )
                OutlinedTextField(
                    value = sure, onValueChange = { sure = it.take(5) },
                    label = { Text("Süre (örn. 1h, 2d)") }, singleLine = true,
                    colors = alanRenkleri(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Warn and mute use the normal color; kick and ban use the danger colors.
                    IkinciDugme("Uyar", Modifier.weight(1f), Renk.java) { uygula("warn") }
                    IkinciDugme("Sustur", Modifier.weight(1f), Renk.java) { uygula("tempmute") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    IkinciDugme("At", Modifier.weight(1f), Renk.tehlike, Renk.tehlikeZ) { uygula("kick") }
                    IkinciDugme("Yasakla", Modifier.weight(1f), Renk.tehlike, Renk.tehlikeZ) { uygula("tempban") }
                }
                sonuc?.let { s ->
                    Text(s, color = if (s.startsWith("Uygulandı")) Renk.yesil else Renk.tehlike, fontSize = 13.sp)
                }
            }
        },
        containerColor = Renk.kart,
    )
}
