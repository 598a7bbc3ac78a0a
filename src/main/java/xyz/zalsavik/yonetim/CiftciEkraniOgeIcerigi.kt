/*
 * Draws the row at an index through UrunSatiri, with a click handler that stores that row's item
 * in secili.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class CiftciEkraniOgeIcerigi(private val items: List<JSONObject>, private val kap: Long, private val secili: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val u = items[index]
        // Remembered per item, so the handler is rebuilt only when the row's item changes.
        val tikla = remember(u) {
            {
                secili.value = u
            }
        }
        UrunSatiri(u, kap, tikla)
    }
}
