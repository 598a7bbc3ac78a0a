package xyz.zalsavik.yonetim

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color as AndroidColor
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// ── Oyun görünümü ────────────────────────────────────────────────────
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun GorunumEkrani(ilkAd: String?, geri: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ad = remember { mutableStateOf(ilkAd ?: "") }
    val oyuncular = remember { mutableStateOf(emptyList<String>()) }
    val takip = remember { mutableStateOf("takip") }
    val yaricap = remember { mutableStateOf("16") }
    val kesit = remember { mutableStateOf("3") }
    val hata: MutableState<String?> = remember { mutableStateOf(null) }
    val bildirim: MutableState<String?> = remember { mutableStateOf(null) }
    val hazir = remember { mutableStateOf(false) }
    val web: MutableState<WebView?> = remember { mutableStateOf(null) }
    val komutAc = remember { mutableStateOf(false) }
    val cezaAc = remember { mutableStateOf(false) }
    val secAc = remember { mutableStateOf(false) }
    // Seçilebilir iki görünüm: canlı 3D veya 2D blok haritası. Varsayılan canlı 3D;
    // 3D çizilemezse aşağıdaki koruma 2D'ye otomatik geçer.
    val tur = remember { mutableStateOf("3d") }
    val sonVeri: MutableState<JSONObject?> = remember { mutableStateOf(null) }
    val jsDurum = remember { mutableStateOf("3D sayfası yükleniyor…") }
    // Canlı 3D: sayfa gerçekten blok çizdi mi?
    val cizildi = remember { mutableStateOf(false) }
    val veriSayisi = remember { mutableIntStateOf(0) }
    val handler = remember { Handler(Looper.getMainLooper()) }

    // Oyuncu listesi
    LaunchedEffect(Unit) {
        try {
            val r = Api.get("oyuncular")
            oyuncular.value = r.getJSONArray("oyuncular").let { a ->
                (0 until a.length()).map { a.getJSONObject(it).getString("ad") }
            }
            // A default is chosen only when no initial name was passed. "Rehber_Bot" is never
            // picked as the default.
            if (ad.value.isEmpty()) ad.value = oyuncular.value.firstOrNull { it != "Rehber_Bot" } ?: ""
        } catch (e: ApiHata) { hata.value = e.message }
    }
    // Canlı veri: 1,2 sn'de bir çekilir; oyuncu veya yarıçap değişince yeniden başlar
    LaunchedEffect(ad.value, yaricap.value) {
        // Nothing is polled until a player name exists. The player-list effect can set one, and
        // that restarts this effect.
        if (ad.value.isEmpty()) return@LaunchedEffect
        while (true) {
            try {
                val r = Api.get("gorunum?" + Api.q("ad" to ad.value, "r" to yaricap.value))
                sonVeri.value = r
                // Only successful fetches are counted, so the status line and the fallback check
                // ignore failed requests.
                veriSayisi.intValue++
                hata.value = null
            } catch (e: ApiHata) { hata.value = e.message }
            // The delay also runs after a failure, so errors retry at the same pace. When the
            // player or radius changes, the effect restarts and cancels this loop.
            delay(1200)
        }
    }
    // 3D görünüme yeni veriyi ilet (sayfa hazırsa)
    LaunchedEffect(sonVeri.value, hazir.value, tur.value) {
        val v = sonVeri.value ?: return@LaunchedEffect
        // The effect is keyed on readiness too, so data fetched before the page loaded is sent
        // once `hazir` turns true. `JSONObject.toString()` is valid JavaScript object literal
        // syntax, so it goes in unquoted.
        if (tur.value == "3d" && hazir.value) web.value?.evaluateJavascript("guncelle($v)", null)
    }
    // Otomatik 2D geri düşüş: 3D seçiliyken 5 veride hiç blok çizilmediyse 2D haritaya geç.
    LaunchedEffect(veriSayisi.intValue) {
        // At one fetch per 1.2 s, five fetches without a `cizimVar` call (about 6 s) switch to the
        // 2D map. Only successful fetches count.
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
                AndroidView(factory = { ctx: Context ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.allowFileAccess = true
                        settings.domStorageEnabled = true
                        setBackgroundColor(AndroidColor.parseColor("#0E0F12"))
                        // Sayfa, çizim ve durum bilgisini bu köprüyle bildirir (ana iş parçacığına aktarılır)
                        addJavascriptInterface(object {
                            @JavascriptInterface
                            fun cizimVar() {
                                // Bridge methods run on a WebView background thread, not the main
                                // thread, so every Compose state write is posted to the main
                                // looper first.
                                handler.post { cizildi.value = true }
                            }

                            @JavascriptInterface
                            fun durum(mesaj: String) {
                                handler.post { jsDurum.value = mesaj }
                            }
                        }, "Uygulama")
                        webChromeClient = object : WebChromeClient() {
                            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                                // Console output, including script errors, becomes the status
                                // line, so the fallback notice below can show why drawing failed.
                                handler.post { jsDurum.value = m.message() }
                                return super.onConsoleMessage(m)
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // Until the page finishes, the script functions are not defined,
                                // so `guncelle` calls are held back until this flag is set.
                                hazir.value = true
                            }
                        }
                        loadUrl("file:///android_asset/gorunum.html")
                    }.also { web.value = it }
                }, modifier = Modifier.fillMaxSize().padding(1.dp))
            } else {
                // `toInt()` cannot fail here, because `kesit` only ever holds one of the fixed tab
                // keys, "3" or "99".
                Harita2D(sonVeri.value, kesit.value.toInt(), Modifier.fillMaxSize())
            }
        }

        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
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
                        // Going back to 3D creates a new WebView that must load the page again.
                        // The flags and the old reference are cleared so nothing is sent to the
                        // detached view or to a page that is not ready.
                        if (it == "3d") { hazir.value = false; cizildi.value = false; web.value = null }
                    }
                }
                Box(Modifier.weight(1f)) {
                    IkinciDugme(ad.value.ifEmpty { "Oyuncu seç" }, Modifier.fillMaxWidth()) {
                        secAc.value = true
                    }
                    DropdownMenu(expanded = secAc.value, onDismissRequest = { secAc.value = false },
                        containerColor = Renk.kart) {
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
                    // The mode key is quoted as a JavaScript string. Only the three fixed tab keys
                    // reach this call.
                    web.value?.evaluateJavascript("modSec('$it')", null)
                }
            }
            // Yarıçap ve çatı kesiti, yan yana eşit bölünür
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    Sekmeler(listOf("16" to "Yakın", "24" to "Geniş"), yaricap.value) { yaricap.value = it }
                }
                Box(Modifier.weight(1f)) {
                    Sekmeler(listOf("3" to "Çatı yok", "99" to "Çatı var"), kesit.value) {
                        kesit.value = it
                        // The section value is passed as a bare numeric literal, unlike the quoted
                        // mode key.
                        web.value?.evaluateJavascript("kesitAyarla($it)", null)
                    }
                }
            }
            // Ceza, ışınla ve komut; yalnız izin varsa
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Ceza — yalnız ceza izni varsa
                if (Api.izin("ceza")) {
                    IkinciDugme("Ceza", Modifier.weight(1f), Renk.java) {
                        // The penalty dialog opens only when a player is selected.
                        if (ad.value.isNotEmpty()) cezaAc.value = true
                    }
                }
                // Işınlama ve komut konsol iznine bağlı
                if (Api.izin("konsol")) {
                    IkinciDugme("Spawna ışınla", Modifier.weight(1.3f)) {
                        scope.launch {
                            try {
                                val r = Api.gonder("komut", JSONObject().put("c", "spawn ${ad.value}"))
                                bildirim.value = r.optString("mesaj")
                                hata.value = null
                            } catch (e: ApiHata) { hata.value = e.message }
                        }
                    }
                    IkinciDugme("Komut", Modifier.weight(1f)) { komutAc.value = true }
                }
            }
        }
    }
    if (cezaAc.value) {
        CezaPenceresi(ad.value) { cezaAc.value = false }
    }
    // Komut gönder
    if (komutAc.value) {
        // This state is remembered inside the dialog branch, so it starts empty each time the
        // dialog opens.
        val c = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { komutAc.value = false },
            confirmButton = { TextButton(onClick = {
                komutAc.value = false
                scope.launch {
                    try {
                        val r = Api.gonder("komut", JSONObject().put("c", c.value))
                        bildirim.value = r.optString("mesaj")
                        // The field is cleared on both success and failure, so a failed command is
                        // not kept for a retry.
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
