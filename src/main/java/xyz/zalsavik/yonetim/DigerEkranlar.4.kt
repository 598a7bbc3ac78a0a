package xyz.zalsavik.yonetim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Agriculture
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// The DahaEkrani screen: a scrolling column with a title, a grid of shortcut tiles
// (three per row), a card and a logout button.
@Composable
fun DahaEkrani(git: (Ekran) -> Unit, cikis: () -> Unit) {
    // This scope is cancelled when DahaEkrani leaves composition, which also cancels any logout
    // launch that has not yet started.
    val kapsam = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Baslik("Daha")
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Tile order follows this list. Permission checks run on each recomposition, so tiles
            // appear or disappear as Api state changes.
            val liste = buildList {
                if (Api.izin("ciftci")) add(Triple("Çiftçi", Icons.Outlined.Agriculture, Ekran.Ciftci))
                if (Api.izin("dosya")) add(Triple("Dosyalar", Icons.Outlined.Folder, Ekran.Dosyalar))
                if (Api.izin("izle")) add(Triple("Oyunu izle", Icons.Outlined.Visibility, Ekran.Gorunum()))
                if (Api.izin("oyunagir")) add(Triple("Adana git", Icons.Outlined.Home, Ekran.OyunaGir))
                if (Api.sahip) add(Triple("Yetki ayarları", Icons.Outlined.AdminPanelSettings, Ekran.Yetkiler))
                add(Triple("Hakkında", Icons.Outlined.Info, Ekran.Hakkinda))
            }
            // Rows hold up to three tiles, so a partial row only occurs last. For example, five
            // tiles give rows of 3 and 2, and the second row gets one spacer. "Hakkında" is always
            // added, so there is at least one row.
            liste.chunked(3).forEach { sıra ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Tiles and padding spacers all take weight 1, so every column is an equal
                    // third of the row.
                    sıra.forEach { (etiket, ikon, hedef) ->
                        Kisayol(etiket, ikon, Modifier.weight(1f)) { git(hedef) }
                    }
                    // Fill the last row up to three columns
                    repeat(3 - sıra.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            Kart { }
            IkinciDugme(
                "Çıkış yap", Modifier.fillMaxWidth(), Renk.tehlike, Renk.tehlikeZ,
                { kapsam.launch { cikis() } }
            )
            AltBilgi()
            Spacer(Modifier.height(8.dp))
        }
    }
}
