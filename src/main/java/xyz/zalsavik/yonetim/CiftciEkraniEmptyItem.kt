/*
 * Shows the empty-list message, with a depot hint only when the filter value is "depoda".
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun LazyItemScope.CiftciEkraniEmptyItem(filtre: MutableState<String>) {
    Bilgi(if (filtre.value == "depoda") "Depo boş. Adana düşen ürünler kendiliğinden buraya gelir." else "Burada ürün yok.")
}
