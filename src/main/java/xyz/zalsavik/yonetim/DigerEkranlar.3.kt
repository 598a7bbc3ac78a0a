package xyz.zalsavik.yonetim

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A clickable row for a file or folder entry: an icon box, the name and a second line.
@Composable
private fun DosyaSatiri(ad: String, alt: String, klasor: Boolean, yukleniyor: Boolean, tik: () -> Unit) {
    // While yukleniyor is true the row switches to a fixed fill and a Renk.kirmizi border.
    // Modifier order matters here: clickable sits before padding, so taps on the padded edges also
    // count, and the rounded background and border cover that same full area.
    Row(
        Modifier.fillMaxWidth()
            .background(if (yukleniyor) Color(0xFF1E1416) else Renk.kart, RoundedCornerShape(12.dp))
            .border(1.dp, if (yukleniyor) Renk.kirmizi else Renk.cizgi, RoundedCornerShape(12.dp))
            .clickable(onClick = tik)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(36.dp).background(if (klasor) Renk.javaZ else Renk.kart2, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon gets no content description because the name text beside it already
            // identifies the entry.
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
