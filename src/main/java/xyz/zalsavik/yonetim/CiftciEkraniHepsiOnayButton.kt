/*
 * Confirms selling the whole depot. The click clears hepsiOnay first, closing the confirmation,
 * then calls sat with "*" and amount 0.
 */
package xyz.zalsavik.yonetim

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun CiftciEkraniHepsiOnayButton(kapsam: CoroutineScope, hepsiOnay: MutableState<Boolean>, bildirim: MutableState<String?>, hata: MutableState<String?>, d: MutableState<JSONObject?>) {
    // Keyed only on kapsam, so the same lambda is reused across recompositions while the scope is
    // unchanged.
    TextButton(onClick = remember(kapsam) { {
        hepsiOnay.value = false
        // "*" sells every product in the depot
        sat(kapsam, bildirim, hata, d, "*", 0)
    } }) {
        Text("Hepsini sat")
    }
}
