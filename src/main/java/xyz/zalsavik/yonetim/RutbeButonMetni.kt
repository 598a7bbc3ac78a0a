package xyz.zalsavik.yonetim

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.RutbeButonMetni(isim: String) {
    // Kept to a single line at 12sp so long rank names never wrap.
    Text(text = isim, fontSize = 12.sp, maxLines = 1)
}
