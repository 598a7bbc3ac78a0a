/*
 * Two Compose screens for managing players: a list of online players that polls the server every
 * five seconds and filters locally by platform tab and name, and a detail screen for one player.
 * The list hands a chosen or typed name to `ac`, and the detail screen receives it as `ad`. Both
 * screens keep server data in remembered state that each request overwrites. An ApiHata becomes an
 * error text instead of an exception. Most actions on the detail screen appear only when the
 * matching `Api.izin` key passes, and their results show as a success or error line.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════════════════════
// OYUNCULAR
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun OyuncularEkrani(ac: (String) -> Unit) {
    // Holds the players from the last successful poll; a failed poll leaves it unchanged, so the
    // list stays on screen beside the error.
    var liste by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Valid values are the tab keys "hepsi", "java" and "bedrock"; the filter compares a
    // lowercased `plat` against the last two.
    var sekme by remember { mutableStateOf("hepsi") }
    var arama by remember { mutableStateOf("") }
    var hata by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // at `delay` when it leaves; only ApiHata is caught, so other exceptions end the loop.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                val k = Api.get("oyuncular").getJSONArray("oyuncular")
                // Copies the JSONArray into a new List so the state change triggers recomposition.
                liste = (0 until k.length()).map { k.getJSONObject(it) }
                hata = null
            } catch (e: ApiHata) { hata = e.message }
            delay(5000)
        }
    }

    // Tab counts use exact-case matches on `plat` and are taken from the whole list, not from the
    // filtered one.
    val java = liste.count { it.optString("plat") == "Java" }
    val bedrock = liste.count { it.optString("plat") == "Bedrock" }
    // An empty search matches every name, because `contains("")` is true; e.g. tab "java" with
    // search "st" keeps "Steve" on Java but drops "Alex".
    val goster = liste.filter { o ->
        (sekme == "hepsi" || o.optString("plat").lowercase() == sekme) &&
                o.optString("ad").contains(arama, ignoreCase = true)
    }

    Column(Modifier.fillMaxSize()) {
        Baslik("Oyuncular") {
            Text("${liste.size} çevrimiçi", color = Renk.soluk, fontSize = 13.sp)
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Leading spaces are dropped as the user types; trailing ones are kept until the name
            // is passed to `ac`.
            OutlinedTextField(
                arama, { arama = it.trimStart() }, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Oyuncu ara") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true, shape = RoundedCornerShape(14.dp), colors = alanRenkleri()
            )
            // Lets the user open a profile that has no online match, e.g. typing "abc" with nobody
            // matching shows the button, while "ab" does not.
            if (arama.length >= 3 && goster.isEmpty())
                IkinciDugme("\"$arama\" profilini aç", Modifier.fillMaxWidth()) { ac(arama.trimEnd()) }
            Sekmeler(
                listOf("hepsi" to "Tümü ${liste.size}", "java" to "Java $java", "bedrock" to "Bedrock $bedrock"),
                sekme
            ) { sekme = it }
            HataYazisi(hata)
        }
        LazyColumn(
            Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // LazyColumn keys must be unique, so this relies on player names being distinct within
            // one poll.
            items(goster, key = { it.optString("ad") }) { o ->
                Kart(Modifier.clickable { ac(o.optString("ad")) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Avatar tile shows the platform colour with the first two letters of the
                        // name uppercased, e.g. "steve" gives "ST".
                        Box(
                            Modifier.size(44.dp).background(
                                if (o.optString("plat") == "Bedrock") Renk.bedrock else Renk.java,
                                RoundedCornerShape(13.dp)
                            ),
                            contentAlignment = Alignment.Center
                        ) { Text(o.optString("ad").take(2).uppercase(), color = Renk.zemin, fontWeight = FontWeight.Bold) }
                        Column(Modifier.padding(start = 12.dp).weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // An empty team or "Oyuncu" keeps the default text colour; any
                                // other team gets the fixed colour from ekipRengi.
                                val ekip = o.optString("ekip")
                                Text(
                                    o.optString("ad"),
                                    color = if (ekip.isNotEmpty() && ekip != "Oyuncu") ekipRengi(ekip) else Color.Unspecified,
                                    fontWeight = FontWeight.Bold, fontSize = 14.sp
                                )
                                Etiket(rolAdi(o.optString("rol")), Renk.tehlike, Renk.tehlikeZ)
                            }
                            Text(o.optString("yer"), color = Renk.soluk, fontSize = 11.sp, maxLines = 1)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // `optInt` yields 0 when the ping field is absent, so the card shows
                            // "0ms".
                            Text("${o.optInt("ping")}ms", color = Renk.soluk, fontSize = 11.sp)
                            // The key is read as "seyehat", matching the field name the server
                            // data uses here.
                            Seyahat(o.optString("gun"), o.optString("seyehat"))
                        }
                    }
                }
            }
        }
    }
}

/** Ekibin adından hep aynı kalan bir renk seçer. */
fun ekipRengi(ekip: String): Color =
    listOf(Renk.java, Renk.bedrock, Renk.yesil, Renk.sari, Renk.tehlike)[Math.floorMod(ekip.hashCode(), 5)]

/** Oyuncunun gün sayısı ve seyahat bilgisi, kartın sağ altında. */
@Composable
fun Seyahat(gun: String, seyehat: String) {
    // Empty parts are skipped, e.g. "12 gün" and "" give "12 gün", and two empty strings give an
    // empty text.
    Text(listOf(gun, seyehat).filter { it.isNotEmpty() }.joinToString(" · "), color = Renk.soluk, fontSize = 11.sp)
}

/** Spawn komutunu gönderir; sunucunun yanıtı ya da hatası geri bildirilir. */
suspend fun spawnaIsinla(ad: String, basari: (String) -> Unit, hata: (String?) -> Unit) {
    // Sends the console command "spawn <ad>" and passes the server's `mesaj` (empty if absent) to
    // `basari`, then clears the error; on ApiHata only `hata` is called.
    try {
        basari(Api.gonder("komut", JSONObject().put("c", "spawn $ad")).optString("mesaj"))
        hata(null)
    } catch (e: ApiHata) { hata(e.message) }
}

/** "default" → "Rütbesiz"; uzun grupta ilk harf büyük, kısa ya da "+" ile biten grup tamamen büyük harf. */
fun grupAdi(g: String): String = when {
    // Maps the group key to its display name, so it must stay in step with the "default" entry
    // added to `rutbeler`.
    g == "default" -> "Rütbesiz"
    // Examples: "moderator" gives "Moderator", "mod" gives "MOD", and "elite+" gives "ELITE+"
    // because the "+" forces full uppercase.
    g.length > 4 && !g.endsWith("+") ->
        g.replaceFirstChar { it.uppercase() }
    else -> g.uppercase()
}

// ═══════════════════════════════════════════════════════════════════════════════
// OYUNCU
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun OyuncuEkrani(ad: String, geri: () -> Unit, izle: () -> Unit) {
    // Scope for button actions; its coroutines are cancelled when the screen leaves composition.
    val kap = rememberCoroutineScope()
    // Null until the first load succeeds; every read below falls back to `ad`, empty strings or 0.
    var d by remember { mutableStateOf<JSONObject?>(null) }
    var hata by remember { mutableStateOf<String?>(null) }
    var basari by remember { mutableStateOf<String?>(null) }
    // This key is what the rank request sends, and it starts empty until the LaunchedEffect picks
    // a value.
    var secili by remember { mutableStateOf("") }   // "default" = rütbesiz
    // One of the tab keys "7d", "30d" or "0"; the tab for "0" is labelled "∞".
    var sure by remember { mutableStateOf("30d") }
    // When true, CezaPenceresi is drawn over the screen, and its close callback resets this flag.
    var cezaAcik by remember { mutableStateOf(false) }
    var rutbeler by remember { mutableStateOf<List<String>>(emptyList()) }

    // A failed load keeps the previous `d`; it is also called again after a rank change to refresh
    // the badges.
    suspend fun yukle() {
        try {
            d = Api.get("oyuncu?" + Api.q("ad" to ad))
            hata = null
        } catch (e: ApiHata) { hata = e.message }
    }

    // Keyed on `ad`, so a different player reloads; ranks load before the player so the selection
    // below can match against them.
    LaunchedEffect(ad) {
        if (Api.izin("rutbe")) {
            try {
                val k = Api.get("gruplar").getJSONArray("gruplar")
                rutbeler = listOf("default") + (0 until k.length()).map { k.getString(it) }
            } catch (_: ApiHata) {}
        }
        yukle()
        // A missing "gruplar" array counts as empty. E.g. ranks ["default","vip","mvp"] and player
        // groups ["vip","mvp"] select "mvp", because the search follows the rank list order.
        val gruplar = d?.optJSONArray("gruplar") ?: JSONArray()
        // Oyuncunun sahip olduğu son rütbeyi seç; hiçbiri yoksa rütbesiz.
        secili = rutbeler.lastOrNull { r ->
            (0 until gruplar.length()).any { gruplar.getString(it) == r }
        } ?: "default"
    }

    // The whole screen scrolls as one column, so the rank card and buttons stay reachable on small
    // screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GeriBaslik("Oyuncu", geri = geri)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            HataYazisi(hata)
            // The success text persists until a later action overwrites it; a new error does not
            // clear it.
            basari?.let { Text(it, color = Renk.yesil, fontSize = 13.sp) }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(68.dp).background(
                        if (d?.optString("plat") == "Bedrock") Renk.bedrock else Renk.java,
                        RoundedCornerShape(18.dp)
                    ),
                    contentAlignment = Alignment.Center
                ) { Text(ad.take(2).uppercase(), color = Renk.zemin, fontSize = 24.sp, fontWeight = FontWeight.Bold) }
                Column(Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(d?.optString("ad") ?: ad, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The online flag picks both the badge and the text under the name.
                        if (d?.optBoolean("cevrimici") == true) Etiket("Çevrimiçi", Renk.yesil, Color(0xFF103A22))
                        else Etiket("Çevrimdışı", Renk.soluk, Renk.kart2)
                        PlatformEtiketi(d?.optString("plat") ?: "")
                        Etiket(rolAdi(d?.optString("rol") ?: ""), Renk.tehlike, Renk.tehlikeZ)
                    }
                    // Online shows "yer · ping ms"; otherwise it shows the last-seen time from
                    // "son", with 0 passed to tarih when it is missing or `d` is null.
                    Text(
                        if (d?.optBoolean("cevrimici") == true)
                            "${d?.optString("yer")} · ${d?.optInt("ping")} ms"
                        else "son görülme ${tarih(d?.optLong("son") ?: 0)}",
                        color = Renk.soluk, fontSize = 12.sp
                    )
                }
            }

            // Negatif para değeri gösterilmez.
            val paraTL = d?.optLong("para") ?: 0L
            // While `d` is still null, `paraTL` is 0, so the money tile shows until real data
            // arrives; when it is omitted, the Ada tile takes the full row width.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (paraTL >= 0) {
                    Olcu("Para", "${para(paraTL)} TL", Renk.yazi, Modifier.weight(1.3f))
                }
                Olcu(
                    "Ada",
                    "Sv. ${d?.optLong("ada_seviye") ?: 0} · Gün ${d?.optLong("ada_gun") ?: 0}",
                    Renk.yazi, Modifier.weight(1.3f)
                )
            }
            // A missing "ilk" field is passed to tarih as 0.
            Bilgi("İlk giriş: ${tarih(d?.optLong("ilk") ?: 0)}")

            // The card stays hidden if the group list failed to load, since `rutbeler` is then
            // empty.
            if (Api.izin("rutbe") && rutbeler.isNotEmpty()) {
                Kart {
                    Baslik("Rütbe")
                    Text("Geçici rütbe, sunucuya geçiş yapan oyuncuya uygulanır.",
                        color = Renk.soluk, fontSize = 12.sp)
                    // Remembered inside the card, so the menu closes again if the card leaves
                    // composition.
                    var acik by remember { mutableStateOf(false) }
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(Modifier.weight(1f)) {
                            IkinciDugme("${grupAdi(secili)} ▾", Modifier.fillMaxWidth()) { acik = true }
                            DropdownMenu(acik, { acik = false }) {
                                for (g in rutbeler) DropdownMenuItem(
                                    { Text(grupAdi(g)) }, { secili = g; acik = false }
                                )
                            }
                        }
                        Box(Modifier.weight(1f)) {
                            Sekmeler(
                                listOf("7d" to "7g", "30d" to "30g", "0" to "∞"),
                                sure, { sure = it }
                            )
                        }
                    }
                    // Posts player, selected group and duration; "algilandi" false means the
                    // player was not on the server. An ApiHata leaves the old success text in
                    // place.
                    AnaDugme("Rütbeyi uygula", Modifier.fillMaxWidth()) {
                        kap.launch {
                            try {
                                val sonuc = Api.post("rutbe",
                                    "oyuncu" to ad, "rutbe" to secili, "sure" to sure
                                )
                                basari = if (sonuc.optBoolean("algilandi"))
                                    "Rütbe uygulandı." else "Uygulanamadı, oyuncu sunucuda değil."
                                hata = null
                                // Reloads the player so the tags and groups reflect the new rank.
                                yukle()
                            } catch (e: ApiHata) { hata = e.message }
                        }
                    }
                }
            }

            // The row appears only if at least one of the two actions is allowed, and a lone
            // button fills the row through its weight.
            if (Api.izin("izle") || Api.izin("ceza")) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (Api.izin("izle")) IkinciDugme("İzle", Modifier.weight(1f)) { izle() }
                if (Api.izin("ceza")) IkinciDugme("Ceza ver", Modifier.weight(1f), yaziRengi = Renk.java) { cezaAcik = true }
            }
            if (Api.izin("konsol")) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IkinciDugme("Spawna ışınla", Modifier.weight(1f)) {
                    // Routes the command result into the same success and error texts the rank
                    // card uses.
                    kap.launch { spawnaIsinla(ad, { basari = it }, { hata = it }) }
                }
            }
            Bilgi("Ceza ve rütbe işlemleri sunucu kayıtlarına yetkili adıyla geçer.")
            Spacer(Modifier.height(8.dp))
        }
    }
    // Drawn after the scrolling column, so the dialog is not inside the scrolled content.
    if (cezaAcik) CezaPenceresi(ad) { cezaAcik = false }
}
