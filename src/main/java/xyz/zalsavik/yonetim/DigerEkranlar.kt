package xyz.zalsavik.yonetim

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// File browser screen: the current path, the error and result messages, the list of
// entries, and the buttons for uploading, downloading and opening backups.
@Composable
fun DosyalarEkrani(geri: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val yol = remember { mutableStateOf("/plugins/ZalsaVikCore") }
    val ogeler = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val acik = remember { mutableStateOf<JSONObject?>(null) }
    val hata = remember { mutableStateOf<String?>(null) }
    val mesaj = remember { mutableStateOf<String?>(null) }
    val indirecek = remember { mutableStateOf<String?>(null) }

    // Runs once, when the screen first enters composition, to list the starting folder; later
    // moves reload through the navigation helpers.
    LaunchedEffect(Unit) { dosyalarYukle(yol, ogeler, acik, hata, yol.value) }

    // The save dialog returns a null uri if cancelled; indirecek carries the chosen file from the
    // İndir tap to this callback.
    val indirLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        dosyaSecildi(scope, indirecek, context, mesaj, uri)
    }
    val sunucuLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        yedekSecildi(scope, context, mesaj, yol, ogeler, acik, hata, uri)
    }

    Column(Modifier.fillMaxSize()) {
        GeriBaslik("Dosyalar", onGeri = geri)

        // The slashes are spaced for readability: "/plugins/ZalsaVikCore" becomes " / plugins /
        // ZalsaVikCore", and trim leaves "/ plugins / ZalsaVikCore".
        Text(
            yol.value.replace("/", " / ").trim(),
            color = Renk.acik, fontSize = 12.5.sp, fontFamily = mono,
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                .background(Renk.kart, RoundedCornerShape(12.dp))
                .border(1.dp, Renk.cizgi, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )

        HataYazisi(hata.value)

        mesaj.value?.let {
            Text(it, color = Renk.yesil, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }

        LazyColumn(
            Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // At the root "/" there is no parent, so the ".." row is left out.
            if (yol.value != "/") {
                item { DosyaSatiri("..", "KLASOR", 0, false) { dosyaCikis(scope = scope, yol = yol, ogeler = ogeler, acik = acik, hata = hata) } }
            }
            // Entry names are the list keys, so they must be unique within one listing; LazyColumn
            // throws on duplicate keys.
            items(ogeler.value, key = { it.optString("ad") }) { o ->
                val ad = o.optString("ad")
                DosyaSatiri(
                    adi = ad,
                    tur = o.optString("tur"),
                    boyut = o.optLong("boyut"),
                    secili = acik.value?.optString("ad") == ad,
                    tikla = {
                        if (o.optString("tur") == "KLASOR") dosyaKlasore(ad, scope, yol, ogeler, acik, hata)
                        else { acik.value = if (acik.value?.optString("ad") == ad) null else o }
                    },
                )
            }
        }

        Row(Modifier.padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AnaDugme("Yükle", Modifier.weight(1f)) { sunucuLauncher.launch("*/*") }
            IkinciDugme("İndir", Modifier.weight(1f).heightIn(min = 52.dp)) {
                indirTiklandi(this, scope, acik, hata, indirLauncher, mesaj, yol, indirecek)
            }
            IkinciDugme("Yedekler", Modifier.weight(1f).heightIn(min = 52.dp)) {
                yedeklemeTiklandi(scope, yol, ogeler, acik, hata)
            }
        }
    }
}
