package xyz.zalsavik.yonetim

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Agriculture
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

/**
 * This must be a FragmentActivity, because KilitEkrani casts the context to one for
 * BiometricPrompt.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Api.yukle(this)
        setContent { YonetimUygulama() }
    }
}

/** Uygulamanın kökü, uygulamanın temasıyla. */
@Composable
fun YonetimUygulama() = ZalsaVikTema { Uygulama() }

/** Alt gezinme çubuğunda kök sayan ekranlar. Buraya varan geçiş kökü sıfırlar (geri yığını kabarmaz);
 * kökteyken sistem Geri'si çıkış yapar. */
val ANA_EKRANLAR = listOf(Ekran.Panel, Ekran.Konsol, Ekran.Sohbet, Ekran.Oyuncular, Ekran.Ciftci,
                          Ekran.Daha)

/**
 * Uygulamanın kökü. Basit bir ekran yığını gezinmesi (bağımlılıksız): `yigin` son elemanı aktif
 * ekrandır, Geri onu çıkarır. Yan menü yok; alt=ana sekmeler, iç gezinme başlıktaki Geri.
 */
@Composable
fun Uygulama() {
    val ctx = LocalContext.current
    // Oturum açıksa ve parmak izi kilidi etkinse önce kilit ekranı gösterilir.
    val acik = remember { mutableStateOf(Api.token.isNotEmpty() && Api.parmakIzi(ctx)) }
    // remember keeps the stack across recompositions. The start screen is chosen once, based on
    // whether a token exists.
    val yigin = remember { mutableStateOf(listOf<Ekran>(if (Api.token.isEmpty()) Ekran.Giris else Ekran.Panel)) }

    if (acik.value) {
        // Kilit açılana dek yalnızca kilit ekranı; vazgeçilirse oturum kapatılıp girişe dönülür.
        Box(Modifier.fillMaxSize().background(Renk.zemin), contentAlignment = Alignment.TopStart) {
            KilitEkrani({ acik.value = false },
                        { Api.temizle(ctx); acik.value = false; yigin.value = listOf(Ekran.Giris) })
        }
        // Returning here skips the Scaffold and the LaunchedEffect below, so the session-drop
        // handler is installed only once the lock is gone.
        return
    }

    val ekran = yigin.value.last()
    // The last screen is never popped, so the stack always holds at least one entry and last()
    // above cannot fail on an empty list.
    fun geri() { if (yigin.value.size > 1) yigin.value = yigin.value.dropLast(1) }
    // Ana sekmeye geçiş: köke dön (zaten köktüyse yeniden ekleme — geri yığını kabarmasın). İç
    // ekrana geçiş ise yığına eklenir; başlıktaki Geri ile dönülür.
    fun git(e: Ekran) {
        // Example: from [Panel, Oyuncular, Oyuncu] choosing Konsol gives [Panel, Konsol], and
        // choosing Panel gives just [Panel] because distinct drops the repeat. So Geri from any
        // tab other than Panel lands on Panel.
        yigin.value = if (e in ANA_EKRANLAR) listOf(Ekran.Panel, e).distinct() else yigin.value + e
    }

    // Oturum düşürüldüğünde yeniden girişe at. Açılışta bir kez kurulur.
    LaunchedEffect(Unit) {
        // Replacing the stack with a single Giris also disables the BackHandler, since the stack
        // size drops to 1.
        Api.oturumDustu = { Api.temizle(ctx); yigin.value = listOf(Ekran.Giris) }
    }
    // Sistem Geri işareti: alt ekrandaysak bir üst ekrana; köktesek sistem işler (çıkış).
    BackHandler(enabled = yigin.value.size > 1) { geri() }
    // Giris is not a main screen, so the login screen and inner screens show no bottom bar.
    val altCubuk = ekran in ANA_EKRANLAR

    // Giriş dışındaki her ekranda güncelleme penceresi.
    if (ekran != Ekran.Giris) GuncellemePenceresi()

    Scaffold(containerColor = Renk.zemin,
        bottomBar = { if (altCubuk) AltCubuk(ekran, { git(it) }) }) { ic ->
        Box(Modifier.fillMaxSize().padding(ic), contentAlignment = Alignment.TopStart) {
            when (ekran) {
                // The stack is replaced rather than pushed onto, so Geri cannot lead back to the
                // login screen.
                Ekran.Giris -> GirisEkrani(girdi = { yigin.value = listOf(Ekran.Panel) })
                Ekran.Panel -> PanelEkrani(git = ::git)
                Ekran.OyunaGir -> OyunaGirEkrani(geri = ::geri)
                Ekran.Konsol -> KonsolEkrani()
                Ekran.Sohbet -> SohbetEkrani()
                // Oyuncu is not a main screen, so opening a player pushes it on top of Oyuncular
                // and Geri returns to the list.
                Ekran.Oyuncular -> OyuncularEkrani(ac = { ad -> git(Ekran.Oyuncu(ad)) })
                is Ekran.Oyuncu -> { val ad = ekran.ad
                    OyuncuEkrani(ad, geri = ::geri, izle = { git(Ekran.Gorunum(ad)) }) }
                is Ekran.Gorunum -> GorunumEkrani(ekran.ad, geri = ::geri)
                Ekran.Dosyalar -> DosyalarEkrani(geri = ::geri)
                Ekran.Daha -> DahaEkrani(git = ::git,
                                         cikis = { Api.temizle(ctx); yigin.value = listOf(Ekran.Giris) })
                Ekran.Ciftci -> CiftciEkrani()
                Ekran.Yetkiler -> YetkiEkrani(geri = ::geri)
                Ekran.Hakkinda -> HakkindaEkrani(geri = ::geri)
            }
        }
    }
}

/** Alt ana sekme çubuğu; sekmeler yetkilere göre listelenir. Seçili öğe kırmızı göstergeyle,
 * seçilmemişler soluk renkle çizilir. İç ekranlar başlıktaki Geri ile döner. */
@Composable
fun AltCubuk(ekran: Ekran, git: (Ekran) -> Unit) {
    // Panel and Daha are always added, so the bar never has fewer than two items, whatever the
    // permissions.
    val ogeler = buildList<Triple<Ekran, String, ImageVector>> {
        add(Triple(Ekran.Panel, "Panel", Icons.Outlined.Home))
        if (Api.izin("konsol")) add(Triple(Ekran.Konsol, "Konsol", Icons.Outlined.Terminal))
        if (Api.izin("sohbet")) add(Triple(Ekran.Sohbet, "Sohbet", Icons.Outlined.ChatBubbleOutline))
        // Konsol yetkisi olmayan çiftçiye ayrı sekme.
        if (Api.izin("ciftci") && !Api.izin("konsol")) add(Triple(Ekran.Ciftci, "Çiftçi", Icons.Outlined.Agriculture))
        if (Api.izin("oyuncular")) add(Triple(Ekran.Oyuncular, "Oyuncular", Icons.Outlined.Group))
        add(Triple(Ekran.Daha, "Daha", Icons.Outlined.MoreHoriz))
    }
    NavigationBar(containerColor = Renk.cubuk, tonalElevation = 0.dp) {
        ogeler.forEach { (e, ad, ikon) ->
            val secili = e == ekran
            NavigationBarItem(
                selected = secili,
                onClick = { git(e) },
                icon = { Icon(ikon, contentDescription = ad) },
                label = { Text(ad) },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = Renk.kirmizi,
                    selectedIconColor = Color.White, selectedTextColor = Color.White,
                    unselectedIconColor = Renk.soluk, unselectedTextColor = Renk.soluk))
        }
    }
}
