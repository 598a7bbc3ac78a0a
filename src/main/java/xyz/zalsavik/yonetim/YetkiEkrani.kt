package xyz.zalsavik.yonetim

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the role and permission settings and lets the owner edit them. The JSON loaded from
 * "yetki" is changed in place by every toggle, and nothing is sent until Kaydet posts the whole
 * object through kaydet.
 */
@Composable
fun YetkiEkrani(geri: () -> Unit) {
  val kapsam = rememberCoroutineScope()
  val baglam = LocalContext.current
  // Stays null until the first load succeeds, and the screen shows only the loading or error text
  // while it is null.
  var ayar by remember { mutableStateOf<JSONObject?>(null) }
  var tumGruplar by remember { mutableStateOf(listOf<String>()) }
  var hata by remember { mutableStateOf<String?>(null) }
  var bildirim by remember { mutableStateOf<String?>(null) }
  // Any change to this counter rebuilds the key(surum) section, so views read the mutated JSON
  // again.
  var surum by remember { mutableIntStateOf(0) }
  // Holds the id of the role whose editor is open; only one role can be open at a time.
  var duzenlenen by remember { mutableStateOf<String?>(null) }

  // Runs once per entry into the screen. If the first request fails, the second is skipped and
  // only hata is set.
  LaunchedEffect(Unit) {
    try {
      ayar = Api.get("yetki")
      val g = Api.get("gruplar")
      val a = g.optJSONArray("tum") ?: JSONArray()
      // "default" is dropped from the pickable groups. If a saved selection already holds it,
      // GrupSecici still shows it as an extra chip so it can be removed.
      tumGruplar = (0 until a.length()).map { a.getString(it) }.filter { it != "default" }
    } catch (e: ApiHata) { hata = e.message }
  }

  // This local copy lets the null check smart-cast, because ayar is a delegated state property.
  val y = ayar
  Column(Modifier.fillMaxSize()) {
    GeriBaslik("Yetki ayarları", "Yalnızca sunucu sahibi", geri)
    if (y == null) {
      Column(Modifier.padding(16.dp)) {
        HataYazisi(hata)
        // The loading text is hidden once an error exists, so a failed load shows only the error.
        if (hata == null) Bilgi("Yükleniyor…")
      }
    } else {
      // The JSON is edited in place; bumping surum rebuilds this section.
      key(surum) {
        Column(
          Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
          HataYazisi(hata)
          bildirim?.let { Text(it, color = Renk.yesil, fontSize = 13.sp) }

          // Giriş
          val giris = y.getJSONObject("giris")
          Kart {
            Text("Uygulamaya kimler girebilir?", fontWeight = FontWeight.SemiBold)
            Sekmeler(
              listOf("herkes" to "Herkes", "secili" to "Seçili rütbeler"),
              if (giris.getBoolean("herkes")) "herkes" else "secili"
            ) { giris.put("herkes", it == "herkes"); surum++; bildirim = null }
            if (!giris.getBoolean("herkes")) {
              Bilgi("Yetkililer her zaman girer. Oyunculardan yalnızca seçtiğin rütbeler girebilir:")
              GrupSecici(tumGruplar, giris.getJSONArray("gruplar")) { surum++; bildirim = null }
            } else {
              Bilgi("Sunucuda kayıtlı her oyuncu giriş yapabilir; ne göreceği aşağıdaki \"Oyuncu\" rolüne bağlı.")
            }
          }

          Text("Roller", fontWeight = FontWeight.Bold, fontSize = 17.sp)
          Bilgi("Oyuncunun LuckPerms gruplarından yukarıdan aşağı ilk eşleşen rol geçerli olur. Sunucu sahibi (OP veya sahip grubu) her şeyi yapabilir.")

          val roller = y.getJSONArray("roller")
          val izinler = y.getJSONArray("izin_listesi")
          for (ri in 0 until roller.length()) {
            val rol = roller.getJSONObject(ri)
            val id = rol.getString("id")
            // Tapping the header of the open role sets duzenlenen to null and closes it. Tapping
            // another role replaces the id, which closes the previous one.
            val ac = duzenlenen == id
            Column(
              Modifier.fillMaxWidth().background(Renk.kart, RoundedCornerShape(16.dp))
                .border(1.dp, if (ac) Renk.kirmizi else Renk.cizgi, RoundedCornerShape(16.dp))
            ) {
              Row(
                Modifier.fillMaxWidth().clickable { duzenlenen = if (ac) null else id }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
              ) {
                Column(Modifier.weight(1f)) {
                  Text(rol.getString("ad"), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                  val gruplar = rol.getJSONArray("gruplar")
                  // Example: groups ["vip","mod"] with 3 permissions gives "vip, mod · 3 izin".
                  // With no groups it gives "grup yok · 3 izin". The "oyuncu" role ignores its
                  // groups and shows "Diğer herkes".
                  val gostergeler = if (id == "oyuncu") "Diğer herkes · ${rol.getJSONArray("izinler").length()} izin"
                    else (if (gruplar.length() == 0) "grup yok" else (0 until gruplar.length()).joinToString(", ") { gruplar.getString(it) }) +
                         " · ${rol.getJSONArray("izinler").length()} izin"
                  Text(gostergeler, color = Renk.soluk, fontSize = 12.sp)
                }
                Text(if (ac) "Kapat" else "Düzenle", color = Renk.kirmizi, fontSize = 13.sp)
              }
              if (ac) {
                Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                  verticalArrangement = Arrangement.spacedBy(8.dp)) {
                  // The "oyuncu" role gets no group picker, matching its "everyone else" summary.
                  if (id != "oyuncu") {
                    Text("Bu role giren LuckPerms grupları", color = Renk.acik, fontSize = 13.sp)
                    GrupSecici(tumGruplar, rol.getJSONArray("gruplar")) { surum++; bildirim = null }
                  }
                  Text("İzinler", color = Renk.acik, fontSize = 13.sp)
                  val rIzin = rol.getJSONArray("izinler")
                  // Rows come from the full izin_listesi, so each known permission gets a checkbox
                  // whether or not this role has it.
                  for (ii in 0 until izinler.length()) {
                    val im = izinler.getJSONObject(ii)
                    val iid = im.getString("id")
                    // izinli is captured for this composition only; each toggle bumps surum, which
                    // rebuilds the rows and reads it again.
                    val izinli = (0 until rIzin.length()).any { rIzin.getString(it) == iid }
                    Row(
                      Modifier.fillMaxWidth().clickable {
                        // Removing builds a new array and puts it under "izinler". Adding appends
                        // to the current array, and surum then makes the next rebuild read
                        // whichever array is now stored.
                        if (izinli) {
                          val yeni = JSONArray()
                          // Every copy of iid is dropped, so duplicates in the saved list
                          // disappear together.
                          for (k in 0 until rIzin.length()) if (rIzin.getString(k) != iid) yeni.put(rIzin.getString(k))
                          rol.put("izinler", yeni)
                        } else rIzin.put(iid)
                        surum++; bildirim = null
                      }.padding(vertical = 2.dp),
                      verticalAlignment = Alignment.CenterVertically
                    ) {
                      Checkbox(
                        checked = izinli, onCheckedChange = null,
                        colors = CheckboxDefaults.colors(checkedColor = Renk.kirmizi, uncheckedColor = Renk.soluk)
                      )
                      Text(im.getString("ad"), fontSize = 14.sp)
                    }
                  }
                }
              }
            }
          }

          Kart(icerik = korumaBilgisi)
          Bilgi("Not: Yetkili rütbelerini (rollere bağlı gruplar) yalnızca sunucu sahibi verebilir. Dosya ve yeniden başlatma izinlerini dikkatli ver.")
          Spacer(Modifier.height(8.dp))
        }
      }
      // The button sits outside the scrolling column, so it stays visible under the list.
      AnaDugme("Kaydet", Modifier.fillMaxWidth().padding(16.dp)) {
        // The callbacks let kaydet update this screen's state from the coroutine. On success it
        // swaps in the returned settings and bumps surum to rebuild.
        kapsam.launch { kaydet(y, baglam, { ayar = it }, { bildirim = it }, { surum++ }, { hata = it }) }
      }
    }
  }
}

/** Düzenlenen ayarı sunucuya kaydeder; sunucunun kaydettiği hali ekrana geri verir. */
suspend fun kaydet(y: JSONObject, baglam: Context, ayar: (JSONObject) -> Unit, bildirim: (String?) -> Unit,
                   surum: () -> Unit, hata: (String?) -> Unit) {
  try {
    val r = Api.post("yetki", y)
    // The response goes to Api.yetkiIsle before the screen state changes. If that call throws
    // ApiHata, the catch below reports it and the edited settings stay on screen.
    Api.yetkiIsle(r, baglam)
    // If the response has no "yetki" object, the edited y stays as the shown state. The error is
    // cleared before the success notice is set, so the notice never appears beside an old error.
    ayar(r.optJSONObject("yetki") ?: y); surum(); hata(null); bildirim("Yetki ayarları kaydedildi.")
  } catch (e: ApiHata) { hata(e.message) }
}

/**
 * Shows a chip for each group and edits the caller's JSONArray directly, then calls degisti so the
 * caller bumps its rebuild counter. Selected groups not found in tum are appended after them.
 * Example: tum [a,b] with secili [c,a] gives chips a, b, c, with a and c selected.
 */
@Composable
private fun GrupSecici(tum: List<String>, secili: JSONArray, degisti: () -> Unit) {
  // Turning the list into a set hides duplicates in the chips. Removal below still drops every
  // copy.
  val set = (0 until secili.length()).map { secili.getString(it) }.toSet()
  val liste = tum + set.filter { it !in tum }
  FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    for (g in liste) {
      val acik = g in set
      FilterChip(acik, {
        if (acik) {
          // The array is emptied and refilled rather than replaced, because the caller holds this
          // same JSONArray object inside its settings.
          val k = (0 until secili.length()).map { secili.getString(it) }.filter { it != g }
          while (secili.length() > 0) secili.remove(0)
          k.forEach { secili.put(it) }
        } else secili.put(g)
        degisti()
      }, { Text(g) }, colors = FilterChipDefaults.filterChipColors(containerColor = Renk.kart2,
        labelColor = Renk.acik, selectedContainerColor = Renk.kirmizi, selectedLabelColor = Color.White))
    }
  }
}

/**
 * Shows app and server info. It loads "ben" once and ignores an ApiHata, so the license and role
 * lines simply stay hidden when that request fails.
 */
@Composable
fun HakkindaEkrani(geri: () -> Unit) {
  var ben by remember { mutableStateOf<JSONObject?>(null) }
  // When true, the terms dialog is shown below. Its close callback sets it back to false.
  var kos by remember { mutableStateOf(false) }
  LaunchedEffect(Unit) { try { ben = Api.get("ben") } catch (e: ApiHata) {} }
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    GeriBaslik("Hakkında", null, geri)
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(72.dp).background(Renk.kirmizi, RoundedCornerShape(20.dp)),
          contentAlignment = Alignment.Center) {
          Text("SP", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
        Logo(26)
        Text("Yönetici ve Oyuncu Paneli · sürüm 0.7", color = Renk.soluk, fontSize = 13.sp)
      }
      Kart {
        Text("Bağlı sunucu", fontWeight = FontWeight.SemiBold)
        Text(Api.sunucu, color = Renk.acik)
        ben?.let { b ->
          Text("Lisans: ${b.optString("lisans_id").ifEmpty { "-" }} · ${
            if (b.optLong("lisans_bitis") > 0) "bitiş ${tarih(b.optLong("lisans_bitis"))}" else "süresiz"}",
            color = Renk.soluk, fontSize = 12.sp)
          Text("Rolün: ${b.optString("rol_adi")}", color = Renk.soluk, fontSize = 12.sp)
        }
      }
      Kart(icerik = gizlilikBilgisi)
      IkinciDugme("Kullanım koşulları", Modifier.fillMaxWidth()) { kos = true }
      Kart(icerik = komutListesiBilgisi)
      Bilgi("Sunucu Paneli; Mojang Studios veya Microsoft ile bağlantılı değildir.")
      AltBilgi()
    }
  }
  // The dialog is placed after the scrolling column, so it is composed on top of the screen
  // content.
  if (kos) KosullarPenceresi({ kos = false })
}
