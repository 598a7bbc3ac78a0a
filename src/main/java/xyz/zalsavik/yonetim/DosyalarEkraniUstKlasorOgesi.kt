/*
 * Draws the ".." row at the top of the file list; tapping it starts a coroutine in the given scope
 * that loads the parent folder.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Listenin başındaki üst klasör satırı ("..") */
@Composable
internal fun LazyItemScope.DosyalarEkraniUstKlasorOgesi(
    scope: CoroutineScope, yol: MutableState<String>, ogeler: MutableState<List<JSONObject>>,
    secili: MutableState<JSONObject?>, hata: MutableState<String?>
) {
    DosyaSatiri("..", "Üst klasör", true, false) {
        // Launched in the scope because the reload suspends while the click handler does not.
        scope.launch { dosyalarEkraniUstKlasoreGit(yol, ogeler, secili, hata) }
    }
}
