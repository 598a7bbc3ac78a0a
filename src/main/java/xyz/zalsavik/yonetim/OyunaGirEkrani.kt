/*
 * Shows the "enter game" screen: it polls the proxy state every three seconds and shows whether
 * the player is offline, connecting or in game, along with elapsed and remaining time. One button
 * starts or stops the proxy. The JSON in durum is the shared state: the polling loop and the
 * button's requests both overwrite it, and every label derives from it on recomposition. The flag
 * bekle disables the button while a request is pending, and hata holds the last ApiHata message.
 * GeriBaslik draws the header row with a back button and is reusable by other inner screens.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Header row with a back button and title; the subtitle line is drawn only when altBaslik is
 * non-null.
 */
@Composable
fun GeriBaslik(baslik: String, altBaslik: String? = null, geri: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = geri) {
            Surface(shape = RoundedCornerShape(12.dp), color = Renk.kart2, border = BorderStroke(1.dp, Renk.cizgi), modifier = Modifier.size(34.dp)) {
                Box(contentAlignment = Alignment.Center) { geriIkonu() }
            }
        }
        Column {
            Text(baslik, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (altBaslik != null) Text(altBaslik, color = Renk.soluk, fontSize = 12.sp)
        }
    }
}

/** İç ekranların başlığındaki geri oku. */
@Composable
fun geriIkonu() = Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Geri", Modifier.size(18.dp), tint = Renk.yazi)

@Composable
fun OyunaGirEkrani(geri: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null until the first response arrives, so aktif and oyunda read as false and the screen
    // shows "Çevrimdışı".
    var durum by remember { mutableStateOf<JSONObject?>(null) }
    // The polling loop sets this but never clears it on success; only a button press resets it to
    // null.
    var hata by remember { mutableStateOf<String?>(null) }
    var bekle by remember { mutableStateOf(false) }
    // Refreshed once per poll, so the elapsed and remaining times advance in three-second steps
    // rather than continuously.
    var simdi by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Vekil durumunu 3 saniyede bir yoklar
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this loop once and cancels it when the screen leaves
        // composition; only ApiHata is caught, and its message is stored for display.
        while (true) {
            try { durum = Api.get("vekil/durum") } catch (e: ApiHata) { hata = e.message }
            simdi = System.currentTimeMillis()
            delay(3000)
        }
    }

    // optBoolean yields false for a missing key, so a response without these keys also counts as
    // offline.
    val aktif = durum?.optBoolean("aktif") ?: false
    val oyunda = durum?.optBoolean("oyunda") ?: false

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        GeriBaslik("Oyuna gir", geri = geri)

        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Kart(Modifier, 18.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(64.dp).background(Renk.kart2, RoundedCornerShape(16.dp))
                        .border(2.dp, if (oyunda) Renk.yesil else Renk.cizgi, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center) {
                        // Initials badge built from the first two characters of the name; a
                        // shorter name shows fewer.
                        Text(Api.ad.take(2).uppercase(), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    Column(Modifier.padding(start = 14.dp)) {
                        Text(Api.ad, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // oyunda is tested before aktif, so a proxy that is both active and in
                        // game shows the green "Oyunda" text.
                        val (metin, renk) = when {
                            oyunda -> ("Oyunda · adanda AFK · " + durum?.optString("yer")) to Renk.yesil
                            aktif -> "Bağlanıyor…" to Renk.sari
                            else -> "Çevrimdışı" to Renk.soluk
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(8.dp).background(renk, CircleShape))
                            Text("  $metin", color = renk, fontSize = 13.sp)
                        }
                    }
                }

                if (aktif) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // optLong returns 0 for a missing key; the simdi fallback applies only
                        // when durum is null.
                        val bas = durum?.optLong("baslangic") ?: simdi
                        val bit = durum?.optLong("bitis") ?: simdi
                        Olcu("Süre", sure(simdi - bas), Renk.yazi, Modifier.weight(1f))
                        // Negative remaining time is clamped: with bitis=100000 and simdi=120000,
                        // the difference -20000 becomes 0.
                        Olcu("Kalan", sure((bit - simdi).coerceAtLeast(0)), Renk.yazi, Modifier.weight(1f))
                    }
                }

                HataYazisi(hata)

                // bekle wins over aktif, so the label stays "Bekleyin…" until the request
                // finishes.
                val metin = when {
                    bekle -> "Bekleyin…"
                    aktif -> "Oyundan çık"
                    else -> "Oyuna gir ve adana git"
                }
                AnaDugme(metin, Modifier.fillMaxWidth(),
                    renk = if (aktif) Renk.cizgi else Renk.kirmizi, enabled = !bekle) {
                    // bekle is set before launching, so a second tap cannot start a parallel
                    // request.
                    bekle = true; hata = null
                    scope.launch {
                        try {
                            // aktif is the value from the recomposition in which the button was
                            // tapped. Starting stores the baslat reply directly; stopping discards
                            // the durdur reply and re-reads vekil/durum, so the offline state
                            // appears without waiting for the next poll. The finally block
                            // re-enables the button even after an error.
                            if (!aktif) durum = Api.get("vekil/baslat")
                            else { Api.get("vekil/durdur"); durum = Api.get("vekil/durum") }
                        } catch (e: ApiHata) { hata = e.message } finally { bekle = false }
                    }
                }
            }

            Kart {
                Text("Ne olur?", color = Renk.yazi, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Adanda \"_AFK_\" nicki altında tutulursun. Adana uzaklaşınca kaynar " +
                    "(Aura Skill + McMMO açıktır). Hayvanların üzerindeyken kıyım yapar; " +
                    "sandık dolarsa eşyaları sandığa boşaltır.",
                    color = Renk.soluk, fontSize = 12.sp,
                )
            }

            Bilgi("Spawnerların çalışması için ada evin spawnerlara 16 blok yakın olmalı. Evini /is sethome ile değiştirebilirsin.")
            Spacer(Modifier.height(8.dp))
        }
    }
}
