/*
 * Builds several Compose screens: a file browser that lists a server folder, uploads into it and
 * saves downloaded bytes through the Storage Access Framework, a grid of shortcut tiles filtered
 * by permissions, a top-down canvas map, and a game view that polls the server every 1.2 seconds
 * and feeds either a 3D WebView page or that map. Each screen keeps its state in remembered state
 * holders, and background coroutines write results back into them so Compose recomposes. A
 * download takes two steps: the bytes are fetched and parked in a pending pair, then the save
 * dialog's callback takes and clears that pair before writing. The game view counts fetched
 * snapshots and falls back to the 2D map when the page has not reported any drawing by the fifth
 * one. The one-line functions at the end only read or write a single state's value, and one of
 * them launches a single fetch of the view data.
 */
package xyz.zalsavik.yonetim

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Agriculture
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// File browser screen: the current path, the error and result messages, the list of
// entries, and the buttons for uploading, downloading and opening backups.
@Composable
fun DosyalarEkrani(geri: () -> Unit) {
    // Needed by the launcher callbacks, which pass it on to dosyaKaydet and dosyaSec.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The starting folder; its value is also the target of the first load below.
    val yol = remember { mutableStateOf("/plugins/ZalsaVikCore") }
    val ogeler = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The entry last tapped in the list; İndir works only on this entry.
    val secili = remember { mutableStateOf<JSONObject?>(null) }
    val hata = remember { mutableStateOf<String?>(null) }
    val mesaj = remember { mutableStateOf<String?>(null) }
    // The name and bytes that are waiting for the save dialog; the dialog's callback empties this
    // slot.
    val indirilecek = remember { mutableStateOf<Pair<String, ByteArray>?>(null) }

    // LaunchedEffect(Unit) runs once when the screen enters composition, not on each
    // recomposition, so the folder is loaded a single time at start.
    LaunchedEffect(Unit) { dosyalarEkraniYukle(yol, ogeler, secili, hata, yol.value) }

    // The save dialog returns a null uri if cancelled; indirilecek carries the chosen file from the
    // İndir tap to this callback.
    val indirLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val v = indirilecek.value
        // The slot is cleared before the uri check, so a cancelled dialog also drops the waiting
        // bytes and they cannot be saved under a later, unrelated dialog.
        indirilecek.value = null
        if (uri != null && v != null) scope.launch { dosyaKaydet(context, uri, v, mesaj) }
    }
    // GetContent opens a picker for the mime type given to launch; a cancelled pick returns a null
    // uri and no coroutine starts.
    val sunucuLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { dosyaSec(context, uri, mesaj, yol, ogeler, secili, hata) }
    }

    Column(Modifier.fillMaxSize()) {
        GeriBaslik("Dosyalar", geri = geri)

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

        // HataYazisi gets the possibly-null error text.
        HataYazisi(hata.value)

        // The green result line appears only while mesaj holds text.
        mesaj.value?.let {
            Text(it, color = Renk.yesil, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }

        // weight(1f) gives the list all the height between the header and the buttons, so the
        // button row stays at the bottom and the list scrolls.
        LazyColumn(
            Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // At "/" there is no parent folder, so the up entry is left out.
            if (yol.value != "/") {
                item { DosyalarEkraniUstKlasorOgesi(scope, yol, ogeler, secili, hata) }
            }
            val liste = ogeler.value
            // Items are keyed by the "ad" field; LazyColumn needs distinct keys, so names must be
            // unique in a listing, and optString turns a missing name into "", which two nameless
            // entries would share.
            items(liste.size, key = { liste[it].optString("ad") }) { i ->
                DosyaOgesi(liste, i, scope, secili, yol, ogeler, hata)
            }
        }

        Row(Modifier.padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AnaDugme("Yükle", Modifier.weight(1f)) { sunucuLauncher.launch("*/*") }
            IkinciDugme("İndir", Modifier.weight(1f).heightIn(min = 52.dp)) {
                val o = secili.value
                // With nothing selected, only the error text is set and no request is sent.
                if (o == null) hata.value = "Önce bir dosya seç."
                else scope.launch { dosyalarEkraniIndir(o, indirLauncher, mesaj, yol, indirilecek, hata) }
            }
            IkinciDugme("Yedekler", Modifier.weight(1f).heightIn(min = 52.dp)) {
                scope.launch { dosyalarEkraniYedekleriGoster(yol, ogeler, secili, hata) }
            }
        }
    }
}

/* ----------------------------------------------------------------------------
   Dosyalar ekrani - dosya gezgini
   ---------------------------------------------------------------------------- */

@Composable
fun DosyalarEkrani(sunucu: String, aktif: Boolean, bagliMi: Boolean) {
    // This overload keeps its state in local delegated vars. Nothing loads when it first appears:
    // the list stays empty and yol stays "" until Yenile is tapped or an upload finishes.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    /** Su anki klasor; sunucunun dondurdugu yol. */
    var yol by remember { mutableStateOf("") }
    // Entries of the current folder exactly as the server sent them.
    var liste by remember { mutableStateOf(listOf<JSONObject>()) }
    var secili by remember { mutableStateOf<JSONObject?>(null) }
    var mesaj by remember { mutableStateOf<String?>(null) }

    /** Indirilen dosyayi kaydetmek icin: hangi ad, hangi icerik. */
    var kaydedilecek by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }

    /* Klasorun icerigini ceker. Basarida secim ve mesaj temizlenir,
       ApiHata'da hata mesaji gosterilir. */
    suspend fun yukle(hedef: String) {
        try {
            // The path held afterwards is the "yol" field of the reply, not hedef itself, so the
            // server decides the final form of the folder path.
            val j = Api.get("dosya/liste?" + Api.q("yol" to hedef))
            yol = j.getString("yol")
            val ogeler = j.getJSONArray("ogeler")
            liste = (0 until ogeler.length()).map { ogeler.getJSONObject(it) }
            // The selection and the message are cleared because the old entry may not exist in the
            // new listing.
            secili = null
            mesaj = null
        } catch (e: ApiHata) {
            // On ApiHata, yol and liste keep their previous values and only the message changes.
            mesaj = e.message
        }
    }

    /* Dosya kaydetme (SAF). Bekleyen icerik alinir ve hemen temizlenir;
       kullanici iptal ederse (uri null) bir sey yazilmaz. */
    val kaydet = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val veri = kaydedilecek
        // The waiting pair is read and then cleared, so each save dialog writes at most one
        // download.
        kaydedilecek = null
        if (uri != null && veri != null) {
            scope.launch {
                // mesaj becomes the success text or the failure text; only IOException is turned
                // into text here.
                mesaj = try {
                    withContext(Dispatchers.IO) {
                        // The write runs on the IO dispatcher, and use closes the stream even when
                        // write throws.
                        context.contentResolver.openOutputStream(uri)?.use { it.write(veri.second) }
                    }
                    "\"${veri.first}\" kaydedildi."
                } catch (e: IOException) {
                    "Kaydedilemedi: ${e.message ?: e}"
                }
            }
        }
    }

    /* Yukleme icin dosya sec (SAF); secilen dosya su anki klasore gonderilir. */
    val sec = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            scope.launch {
                try {
                    // The whole file is read into memory on the IO dispatcher; a null stream from
                    // the resolver yields null.
                    val veri = withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    }
                    if (veri == null) {
                        mesaj = "Dosya okunamadı."
                        return@launch
                    }
                    // Only the part after the last '/' is used as the upload name, e.g. a segment
                    // "docs/plugin.yml" gives "plugin.yml"; with no segment the name is "dosya".
                    val ad = uri.lastPathSegment?.substringAfterLast('/') ?: "dosya"
                    // The target path joins the folder and the name, e.g. yol "plugins" and ad
                    // "a.txt" give "plugins/a.txt"; while yol is empty the name alone is sent.
                    Api.post("dosya/yukle?" + Api.q("yol" to if (yol.isEmpty()) ad else "$yol/$ad"), veri)
                    // Reloading shows the new file, and it also clears the selection and the
                    // message.
                    yukle(yol)
                } catch (e: ApiHata) {
                    mesaj = e.message
                } catch (e: IOException) {
                    mesaj = e.message
                }
            }
        }
    }

    Row(Modifier.fillMaxWidth()) {
        Button({ sec.launch(arrayOf("*/*")) }, Modifier.weight(1f)) {
            Text("Dosya yükle", fontSize = 12.sp)
        }
        Button({
            // A local copy of the selection, so the coroutine works on the entry that was selected
            // at the time of the tap.
            val d = secili
            if (d == null) {
                mesaj = "Önce bir dosya seç."
                return@Button
            }
            /* Secili dosyayi indirir, sonra kaydetme penceresini acar. */
            scope.launch {
                val ad = d.optString("ad")
                try {
                    // The path is built by the same rule as for uploads.
                    val veri = Api.indir("dosya/indir?" + Api.q("yol" to if (yol.isEmpty()) ad else "$yol/$ad"))
                    // The pair must be stored before the dialog launches, because the dialog's
                    // callback reads it from this slot.
                    kaydedilecek = ad to veri
                    kaydet.launch(ad)
                } catch (e: ApiHata) {
                    mesaj = e.message
                }
            }
        }, Modifier.weight(1f)) {
            Text("İndir", fontSize = 12.sp)
        }
        // Reloads the folder held in yol; before any load, yol is "" and that empty value is sent.
        OutlinedButton({ scope.launch { yukle(yol) } }, Modifier.weight(1f)) {
            Text("Yenile", fontSize = 12.sp)
        }
    }
}

// A clickable row for a file or folder entry: an icon box, the name and a second line.
@Composable
internal fun DosyaSatiri(ad: String, alt: String, klasor: Boolean, yukleniyor: Boolean, tik: () -> Unit) {
    // While yukleniyor is true, the row switches to a red-tinted background and a red border; the
    // whole row is the tap target.
    Row(
        Modifier.fillMaxWidth()
            .background(if (yukleniyor) Color(0xFF1E1416) else Renk.kart, RoundedCornerShape(12.dp))
            .border(1.dp, if (yukleniyor) Renk.kirmizi else Renk.cizgi, RoundedCornerShape(12.dp))
            .clickable(onClick = tik)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Folders get a differently coloured icon box and a folder icon; every other entry shows a
        // document icon.
        Box(
            Modifier.size(36.dp).background(if (klasor) Renk.javaZ else Renk.kart2, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (klasor) Icons.Outlined.Folder else Icons.Outlined.Description, null,
                tint = if (klasor) Renk.java else Renk.acik, modifier = Modifier.size(20.dp),
            )
        }
        Column(Modifier.padding(start = 12.dp)) {
            Text(ad, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(alt, color = Renk.soluk, fontSize = 12.sp)
        }
    }
}

// The DahaEkrani screen: a scrolling column with a title, a grid of shortcut tiles
// (three per row), a card and a logout button.
@Composable
fun DahaEkrani(git: (Ekran) -> Unit, cikis: () -> Unit) {
    // The scope that runs the logout step when its button is tapped.
    val kapsam = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Baslik("Daha")
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The list is rebuilt on every recomposition from the current permissions. Hakkında is
            // always added, Yetki ayarları only when Api.sahip is true, and each other tile needs
            // its own permission key.
            val liste = buildList {
                if (Api.izin("ciftci")) add(Triple("Çiftçi", Icons.Outlined.Agriculture, Ekran.Ciftci))
                if (Api.izin("dosya")) add(Triple("Dosyalar", Icons.Outlined.Folder, Ekran.Dosyalar))
                if (Api.izin("izle")) add(Triple("Oyunu izle", Icons.Outlined.Visibility, Ekran.Gorunum()))
                if (Api.izin("oyunagir")) add(Triple("Adana git", Icons.Outlined.Home, Ekran.OyunaGir))
                if (Api.sahip) add(Triple("Yetki ayarları", Icons.Outlined.AdminPanelSettings, Ekran.Yetkiler))
                add(Triple("Hakkında", Icons.Outlined.Info, Ekran.Hakkinda))
            }
            // chunked(3) splits the tiles into rows of three, e.g. five tiles give rows of 3 and
            // 2.
            liste.chunked(3).forEach { sıra ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each Triple is unpacked into its label, icon and target screen, and tapping
                    // the tile passes that target to git.
                    sıra.forEach { (etiket, ikon, hedef) ->
                        Kisayol(etiket, ikon, Modifier.weight(1f)) { git(hedef) }
                    }
                    // Fill the last row up to three columns
                    repeat(3 - sıra.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // A card with empty content.
            Kart { }
            // The logout button uses the danger colours and runs dahaEkraniCikis with the cikis
            // callback on the screen's scope.
            IkinciDugme(
                "Çıkış yap", Modifier.fillMaxWidth(), Renk.tehlike, Renk.tehlikeZ,
                { kapsam.launch { dahaEkraniCikis(cikis) } }
            )
            AltBilgi()
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * A single shortcut tile: an icon above a label, centred in both directions, and the whole tile is
 * clickable.
 */
@Composable
private fun Kisayol(baslik: String, ikon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // The 78 dp minimum height keeps short-label tiles from shrinking below that size in their
    // row.
    Column(
        modifier = modifier
            .heightIn(min = 78.dp)
            .background(Renk.kart, RoundedCornerShape(14.dp))
            .border(1.dp, Renk.cizgi, RoundedCornerShape(14.dp))

            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(ikon, null, tint = Renk.yazi)
        Text(baslik, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ───────── 2D CANVAS HARİTA ─────────

@Composable
fun Harita2D(m: JSONObject?, uzakYaricap: Int, modifier: Modifier) {
    // The Paint is remembered so it is not rebuilt on each frame; white bold text with a black
    // shadow stays readable over any block colour.
    val yaziBoya = remember {
        Paint().apply {
            color = AndroidColor.WHITE; textSize = 30f; isAntiAlias = true
            isFakeBoldText = true; setShadowLayer(4f, 0f, 0f, AndroidColor.BLACK)
        }
    }
    // The canvas draws only its background while m is null or lacks "palet" or "bloklar". The grid
    // is a square of S=2r+1 cells centred in the canvas; e.g. a 1000×660 canvas with r=16 gives
    // S=33, cells 20 px wide, bx=170 and by=0.
    Canvas(
        modifier = modifier.background(Color(0xFF1A2338), RoundedCornerShape(18.dp)),
        onDraw = {
            val o = m ?: return@Canvas
            val r = o.optInt("r", 16)
            val S = r * 2 + 1
            val hucre = min(size.width, size.height) / S
            val bx = (size.width - hucre * S) / 2f
            val by = (size.height - hucre * S) / 2f
            val pal = o.optJSONArray("palet") ?: return@Canvas
            val bl = o.optJSONArray("bloklar") ?: return@Canvas

            run {
                // blokları kolon üst rengiyle planda boya (en yüksek blok kazanır, sınırın üstü atlanır)
                val kolon = HashMap<Int, IntArray>()  // kolon indeksi -> [maxY, palet indeksi]
                // bloklar is a flat list of x,y,z,palette-index groups of four. The bound length-3
                // skips a trailing partial group: a length of 10 gives i=0 and i=4, and indices 8
                // and 9 are ignored.
                for (i in 0 until bl.length() - 3 step 4) {
                    val x = bl.getInt(i); val y = bl.getInt(i + 1); val z = bl.getInt(i + 2); val c = bl.getInt(i + 3)
                    // Blocks higher than uzakYaricap are dropped; the caller passes the cut height
                    // here, so the 3 setting removes everything above y=3, such as roofs.
                    if (y > uzakYaricap) continue
                    // The column key assumes x and z lie in -r..r; with r=16 and S=33, (-16,-16)
                    // maps to 0 and (16,16) to 32*33+32=1088.
                    val k = (x + r) * S + (z + r)
                    val ez = kolon[k]
                    // Only the highest block of each column is kept, together with its palette
                    // index.
                    if (ez == null || y > ez[0]) kolon[k] = intArrayOf(y, c)
                }
                for ((k, v) in kolon) {
                    // The key is turned back into grid coordinates: 1088/33=32 and 1088%33=32.
                    val bxx = k / S; val bzz = k % S
                    // A palette entry is an RGB int; optInt gives 0 for an index outside the
                    // palette.
                    val taban = pal.optInt(v[1])
                    // The height shades the colour: y=0 gives 10*0.02+0.75=0.95, y=20 gives 1.35
                    // clamped to 1.15, and y=-20 gives 0.55 clamped to 0.6.
                    val yuk = ((v[0] + 10) * 0.02f + 0.75f).coerceIn(0.6f, 1.15f)
                    // Each channel is scaled, capped at 255 and then normalised to 0..1; alpha
                    // stays opaque.
                    val renk = Color(
                        (((taban shr 16 and 0xff) * yuk).coerceAtMost(255f)) / 255f,
                        (((taban shr 8 and 0xff) * yuk).coerceAtMost(255f)) / 255f,
                        (((taban and 0xff) * yuk).coerceAtMost(255f)) / 255f,
                    )
                    // Each cell is drawn half a pixel larger so that float rounding leaves no gaps
                    // between neighbouring cells.
                    drawRect(renk, topLeft = Offset(bx + bxx * hucre, by + bzz * hucre), size = Size(hucre + 0.5f, hucre + 0.5f))
                }
            }

            val vl = o.optJSONArray("varliklar") ?: return@Canvas
            for (i in 0 until vl.length()) {
                val p = vl.getJSONObject(i)
                // Adding r+0.5 places an entity at the centre of its cell; with r=16, x=0 lands in
                // the middle of column 16.
                val px = bx + (p.optDouble("x").toFloat() + r + 0.5f) * hucre
                val pz = by + (p.optDouble("z").toFloat() + r + 0.5f) * hucre
                // The watched player ("ben") is drawn red and other players in the bedrock colour;
                // all other entities use the java colour.
                val renk = when {
                    p.optBoolean("ben") -> Renk.kirmizi
                    p.optBoolean("oyuncu") -> Renk.bedrock
                    else -> Renk.java
                }
                // A larger black circle under the coloured one acts as an outline.
                drawCircle(Color.Black, hucre * 0.75f, Offset(px, pz))
                drawCircle(renk, hucre * 0.6f, Offset(px, pz))
                // Only players get a name label, drawn through the native canvas with the
                // remembered Paint, to the right of and above the dot.
                if (p.optBoolean("oyuncu")) {
                    // isim etiketi
                    drawContext.canvas.nativeCanvas.drawText(p.optString("ad"), px + hucre, pz - hucre * 0.6f, yaziBoya)
                }
            }
        })
}

// ── Oyun görünümü ────────────────────────────────────────────────────
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun GorunumEkrani(ilkAd: String?, geri: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The watched player's name; an empty value means no player is chosen and stops polling.
    val ad = remember { mutableStateOf(ilkAd ?: "") }
    val oyuncular = remember { mutableStateOf(emptyList<String>()) }
    // The camera mode key sent to the page: takip, serbest or kus.
    val takip = remember { mutableStateOf("takip") }
    // Radius and cut height are kept as the tab keys ("16"/"24", "3"/"99") and are converted only
    // where they are used.
    val yaricap = remember { mutableStateOf("16") }
    val kesit = remember { mutableStateOf("3") }
    val hata: MutableState<String?> = remember { mutableStateOf(null) }
    val bildirim: MutableState<String?> = remember { mutableStateOf(null) }
    // True once the WebView has finished loading the page; data is sent to it only after that.
    val hazir = remember { mutableStateOf(false) }
    // The live WebView, or null while the 2D map is shown or before the factory has run.
    val web: MutableState<WebView?> = remember { mutableStateOf(null) }
    val komutAc = remember { mutableStateOf(false) }
    val cezaAc = remember { mutableStateOf(false) }
    val secAc = remember { mutableStateOf(false) }
    // Seçilebilir iki görünüm: canlı 3D veya 2D blok haritası. Varsayılan canlı 3D;
    // 3D çizilemezse aşağıdaki koruma 2D'ye otomatik geçer.
    val tur = remember { mutableStateOf("3d") }
    // The latest snapshot from the server, shared by the 3D page and the 2D map.
    val sonVeri: MutableState<JSONObject?> = remember { mutableStateOf(null) }
    // The page's last status or console line; it is shown under the view and included in the
    // fallback notice.
    val jsDurum = remember { mutableStateOf("3D sayfası yükleniyor…") }
    // Canlı 3D: sayfa gerçekten blok çizdi mi?
    val cizildi = remember { mutableStateOf(false) }
    // Counts successful fetches; the fallback check below runs each time it changes.
    val veriSayisi = remember { mutableIntStateOf(0) }
    // JavascriptInterface methods run on a background thread owned by the WebView, so their state
    // writes are posted to the main looper through this handler.
    val handler = remember { Handler(Looper.getMainLooper()) }

    // Oyuncu listesi
    LaunchedEffect(Unit) {
        try {
            val r = Api.get("oyuncular")
            oyuncular.value = r.getJSONArray("oyuncular").let { a ->
                (0 until a.length()).map { a.getJSONObject(it).getString("ad") }
            }
            // The name is filled only when none was given, with the first player not named
            // Rehber_Bot; an empty list leaves it "".
            if (ad.value.isEmpty()) ad.value = oyuncular.value.firstOrNull { it != "Rehber_Bot" } ?: ""
        } catch (e: ApiHata) { hata.value = e.message }
    }
    // Canlı veri: 1,2 sn'de bir çekilir; oyuncu veya yarıçap değişince yeniden başlar
    LaunchedEffect(ad.value, yaricap.value) {
        // Without a player there is nothing to poll; the effect starts again once ad is set.
        if (ad.value.isEmpty()) return@LaunchedEffect
        // The loop ends only when the effect is cancelled by a key change or by leaving the
        // screen; a failed request only sets hata and the loop goes on.
        while (true) {
            try {
                val r = Api.get("gorunum?" + Api.q("ad" to ad.value, "r" to yaricap.value))
                sonVeri.value = r
                // Incremented only after a successful fetch, so errors do not count toward the 3D
                // fallback.
                veriSayisi.intValue++
                hata.value = null
            } catch (e: ApiHata) { hata.value = e.message }
            // The pause follows each attempt, so the period is the request time plus 1.2 s; delay
            // is also where cancellation takes effect.
            delay(1200)
        }
    }
    // 3D görünüme yeni veriyi ilet (sayfa hazırsa)
    LaunchedEffect(sonVeri.value, hazir.value, tur.value) {
        val v = sonVeri.value ?: return@LaunchedEffect
        // The snapshot's JSON text is placed straight into the call, e.g. guncelle({"r":16,…});
        // nothing is sent while the map is shown or before the page finishes loading.
        if (tur.value == "3d" && hazir.value) web.value?.evaluateJavascript("guncelle($v)", null)
    }
    // Otomatik 2D geri düşüş: 3D seçiliyken 5 veride hiç blok çizilmediyse 2D haritaya geç.
    LaunchedEffect(veriSayisi.intValue) {
        // The fallback fires once five snapshots have arrived without any drawing report. The
        // counter is not reset when the tab switches, so after a return to 3D the next fetch
        // already meets the count and the page must report drawing before then.
        if (tur.value == "3d" && !cizildi.value && veriSayisi.intValue >= 5) {
            tur.value = "harita"
            bildirim.value = "3D çizilemedi (${jsDurum.value}), 2D haritaya geçildi."
        }
    }

    Column(Modifier.fillMaxSize()) {
        GeriBaslik("Oyun görünümü",
            if (ad.value.isEmpty()) "Oyuncu seç"
            else "${ad.value} izleniyor · ${if (tur.value == "3d") "canlı 3D" else "2D harita"}", geri)

        // 3D sahne alanı
        Box(
            Modifier
                .padding(horizontal = 12.dp).fillMaxWidth().weight(1f)
                .heightIn(min = 240.dp)
                .background(Color(0xFF7FB6E8), RoundedCornerShape(18.dp))
                .border(1.dp, Renk.cizgi, RoundedCornerShape(18.dp))
        ) {
            if (tur.value == "3d") {
                // The WebView exists only inside this branch; switching to the map removes it and
                // switching back builds a new one, which is why the tab handler resets hazir,
                // cizildi and web.
                AndroidView(factory = { ctx: Context ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.allowFileAccess = true
                        settings.domStorageEnabled = true
                        setBackgroundColor(Renk.zemin.toArgb())
                        // Sayfa, çizim ve durum bilgisini bu köprüyle bildirir (ana iş parçacığına aktarılır)
                        addJavascriptInterface(object {
                            @JavascriptInterface
                            fun cizimVar() {
                                // Marks that the page has really drawn blocks, which stops the
                                // automatic switch to the map.
                                handler.post { cizildi.value = true }
                            }

                            @JavascriptInterface
                            fun durum(mesaj: String) {
                                handler.post { jsDurum.value = mesaj }
                            }
                        }, "Uygulama")
                        webChromeClient = object : WebChromeClient() {
                            // Console lines also overwrite jsDurum, so the status shows the latest
                            // of the page's own messages and its log output.
                            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                                handler.post { jsDurum.value = m.message() }
                                return super.onConsoleMessage(m)
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // onPageFinished runs on the main thread; setting hazir restarts
                                // the send effect, which then pushes the current snapshot.
                                hazir.value = true
                            }
                        }
                        // The page is loaded from the app's assets, and the new view is stored in
                        // web for later script calls.
                        loadUrl("file:///android_asset/gorunum.html")
                    }.also { web.value = it }
                }, modifier = Modifier.fillMaxSize().padding(1.dp))
            } else {
                // The map gets the cut height as an int, so "3" or "99" becomes the uzakYaricap
                // limit.
                Harita2D(sonVeri.value, kesit.value.toInt(), Modifier.fillMaxSize())
            }
        }

        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // In map mode the block count is the length of bloklar divided by four, because each
            // block takes four numbers.
            Text(
                if (tur.value == "3d")
                    "${jsDurum.value} · veri ${veriSayisi.intValue}"
                else
                    "2D harita · veri ${veriSayisi.intValue}" +
                        (sonVeri.value?.let { " · ${it.optJSONArray("bloklar")!!.length() / 4} blok" } ?: ""),
                color = Renk.soluk, fontSize = 11.5.sp
            )
            HataYazisi(hata.value)
            bildirim.value?.let { Text(it, color = Renk.yesil, fontSize = 13.sp) }

            // Görünüm (3D / 2D harita) + oyuncu seçimi — eşit bölünür
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    Sekmeler(listOf("3d" to "3D", "harita" to "2D Harita"), tur.value) {
                        tur.value = it
                        // Choosing 3D clears the readiness, drawing and view references, so the
                        // new WebView starts from a clean state.
                        if (it == "3d") { hazir.value = false; cizildi.value = false; web.value = null }
                    }
                }
                Box(Modifier.weight(1f)) {
                    // The button shows the chosen name, or "Oyuncu seç" when there is none.
                    IkinciDugme(ad.value.ifEmpty { "Oyuncu seç" }, Modifier.fillMaxWidth()) {
                        secAc.value = true
                    }
                    DropdownMenu(expanded = secAc.value, onDismissRequest = { secAc.value = false },
                        containerColor = Renk.kart) {
                        // Picking a name changes ad, and that restarts the polling effect for the
                        // new player.
                        oyuncular.value.forEach { p ->
                            DropdownMenuItem(text = { Text(p) }, onClick = {
                                ad.value = p; secAc.value = false
                            })
                        }
                    }
                }
            }
            // Kamera modları (3D görünümde)
            if (tur.value == "3d") {
                Sekmeler(listOf("takip" to "Takip et", "serbest" to "Serbest", "kus" to "Kuşbakışı"), takip.value) {
                    takip.value = it
                    // The mode key is sent as a quoted string, e.g. modSec('kus'); nothing is sent
                    // while web is null.
                    web.value?.evaluateJavascript("modSec('$it')", null)
                }
            }
            // Yarıçap ve çatı kesiti, yan yana eşit bölünür
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    // Changing the radius restarts polling, so the next request carries the new r.
                    Sekmeler(listOf("16" to "Yakın", "24" to "Geniş"), yaricap.value) { yaricap.value = it }
                }
                Box(Modifier.weight(1f)) {
                    Sekmeler(listOf("3" to "Çatı yok", "99" to "Çatı var"), kesit.value) {
                        kesit.value = it
                        // The cut value goes unquoted, e.g. kesitAyarla(99), and kesit also feeds
                        // the 2D map.
                        web.value?.evaluateJavascript("kesitAyarla($it)", null)
                    }
                }
            }
            // Ceza, ışınla ve komut; yalnız izin varsa
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Ceza — yalnız ceza izni varsa
                if (Api.izin("ceza")) {
                    IkinciDugme("Ceza", Modifier.weight(1f), Renk.java) {
                        // The penalty window opens only when a player is chosen.
                        if (ad.value.isNotEmpty()) cezaAc.value = true
                    }
                }
                // Işınlama ve komut konsol iznine bağlı
                if (Api.izin("konsol")) {
                    // The weight of 1.3 makes this button wider than its neighbours; spawnaIsinla
                    // reports through the two callbacks, which set bildirim or hata.
                    IkinciDugme("Spawna ışınla", Modifier.weight(1.3f)) {
                        scope.launch { spawnaIsinla(ad.value, { bildirim.value = it }, { hata.value = it }) }
                    }
                    IkinciDugme("Komut", Modifier.weight(1f)) { komutAc.value = true }
                }
            }
        }
    }
    if (cezaAc.value) {
        // The window closes itself through the callback, which resets cezaAc.
        CezaPenceresi(ad.value) { cezaAc.value = false }
    }
    // Komut gönder
    if (komutAc.value) {
        // Because this remember sits inside the if, the text is dropped when the dialog closes, so
        // each opening starts with an empty field.
        val c = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { komutAc.value = false },
            confirmButton = { TextButton(onClick = {
                komutAc.value = false
                scope.launch {
                    try {
                        val r = Api.gonder("komut", JSONObject().put("c", c.value))
                        bildirim.value = r.optString("mesaj")
                        c.value = ""; hata.value = null
                    } catch (e: ApiHata) { hata.value = e.message; c.value = "" }
                }
            }) { Text("Gönder") } },
            dismissButton = { TextButton(onClick = { komutAc.value = false }) { Text("Vazgeç") } },
            title = { Text("Komut gönder") },
            text = {
                OutlinedTextField(c.value, { c.value = it }, placeholder = { Text(ad.value) },
                    singleLine = true, colors = alanRenkleri())
            },
            containerColor = Renk.kart
        )
    }
}

// Small state readers and writers used by GorunumEkrani and DosyalarEkrani, plus a helper
// that starts a coroutine from three states.

internal fun gorunumAd(state: MutableState<String>): String = state.value

/**
 * A value read through these helpers inside a composable or effect still subscribes that caller to
 * the state, just like a direct read.
 */
private fun gorunumOyuncular(state: MutableState<List<String>>): List<String> = state.value

private fun gorunumTakip(state: MutableState<String>): String = state.value

private fun gorunumYaricap(state: MutableState<String>): String = state.value

private fun gorunumKesit(state: MutableState<String>): String = state.value

private fun gorunumHata(state: MutableState<String>): String = state.value

private fun gorunumBildirim(state: MutableState<String>): String = state.value

private fun gorunumHazir(state: MutableState<Boolean>): Boolean = state.value

internal fun gorunumHazirAta(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun gorunumWeb(state: MutableState<WebView>): WebView = state.value

private fun gorunumKomutAc(state: MutableState<Boolean>): Boolean = state.value

private fun gorunumKomutAcAta(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun gorunumCezaAc(state: MutableState<Boolean>): Boolean = state.value

private fun gorunumCezaAcAta(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun gorunumSecAc(state: MutableState<Boolean>): Boolean = state.value

private fun gorunumSecAcAta(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun gorunumTur(state: MutableState<String>): String = state.value

private fun gorunumSonVeri(state: MutableState<JSONObject>): JSONObject = state.value

private fun gorunumJsDurum(state: MutableState<String>): String = state.value

private fun gorunumCizildi(state: MutableState<Boolean>): Boolean = state.value

internal fun gorunumCizildiAta(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * intValue reads the primitive int without boxing.
 */
private fun gorunumVeriSayisi(state: MutableIntState): Int = state.intValue

// Starts the view refresh work on the given scope with the three states it needs.
private fun gorunumBaslat(
    scope: CoroutineScope,
    ad: MutableState<*>,
    yaricap: MutableState<*>,
    veri: MutableState<*>,
) {
    // Fire-and-forget: gorunumYenile does not catch ApiHata, so a failed request ends that
    // coroutine with the exception.
    scope.launch { gorunumYenile(ad, yaricap, veri) }
}

/** Seçili oyuncunun çevresini bir kez çeker: ad ve yarıçap durumlarından okur, veriyi üçüncüsüne yazar. */
private suspend fun gorunumYenile(ad: MutableState<*>, yaricap: MutableState<*>, veri: MutableState<*>) {
    // The unchecked cast assumes veri really holds a nullable JSONObject; ad and yaricap go into
    // the query as their current values.
    @Suppress("UNCHECKED_CAST")
    (veri as MutableState<JSONObject?>).value = Api.get("gorunum?" + Api.q("ad" to ad.value, "r" to yaricap.value))
}

internal fun gorunumKomut(state: MutableState<String>): String = state.value

private fun dosyalarYolAta(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dosyalarOgelerAta(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

/**
 * mutableStateOf compares values with equals by default, and JSONObject keeps identity equality,
 * so assigning the same instance after editing it in place does not notify readers.
 */
internal fun dosyalarSeciliAta(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun dosyalarHataAta(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun dosyalarMesajAta(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Pair compares ByteArray contents by identity, so a freshly downloaded array always counts as a
 * new value.
 */
internal fun dosyalarIndirilecekAta(state: MutableState<Pair<String, ByteArray>>, value: Pair<String, ByteArray>) {
    state.value = value
}

private fun gorunumAdAta(state: MutableState<String>, value: String) {
    state.value = value
}

private fun gorunumOyuncularAta(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun gorunumTakipAta(state: MutableState<String>, value: String) {
    state.value = value
}

private fun gorunumYaricapAta(state: MutableState<String>, value: String) {
    state.value = value
}

private fun gorunumKesitAta(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun gorunumHataAta(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun gorunumBildirimAta(state: MutableState<String>, value: String) {
    state.value = value
}

private fun gorunumWebAta(state: MutableState<WebView>, value: WebView) {
    state.value = value
}

private fun gorunumTurAta(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Same as dosyalarSeciliAta: pass a new JSONObject, not the current one edited in place.
 */
private fun gorunumSonVeriAta(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun gorunumJsDurumAta(state: MutableState<String>, value: String) {
    state.value = value
}

private fun gorunumVeriSayisiAta(state: MutableIntState, value: Int) {
    // Writes the primitive int, so readers of intValue are notified only when the number changes.
    state.intValue = value
}

private fun gorunumKomutAta(state: MutableState<String>, value: String) {
    state.value = value
}
