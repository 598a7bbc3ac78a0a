package xyz.zalsavik.yonetim

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import org.json.JSONObject

@Composable
private fun Kisayol(baslik: String, ikon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .heightIn(min = 78.dp)
            .background(Renk.kart, RoundedCornerShape(14.dp))
            .border(1.dp, Renk.cizgi, RoundedCornerShape(14.dp))

            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(ikon, null, tint = Renk.yazi)
        Text(baslik, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ───────── 2D CANVAS HARİTA ─────────

@Composable
fun Harita2D(m: JSONObject?, uzakYaricap: Int, modifier: Modifier) {
    // Kept across recompositions so the Paint is not rebuilt on every draw.
    val yaziBoya = remember {
        android.graphics.Paint().apply {
            color = android.graphics.Color.WHITE; textSize = 30f; isAntiAlias = true
            isFakeBoldText = true; setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
        }
    }
    // With no map, palette or blocks, only the background is drawn.
    Canvas(
        modifier = modifier.background(Color(0xFF1A2338), RoundedCornerShape(18.dp)),
        onDraw = {
            val o = m ?: return@Canvas
            val r = o.optInt("r", 16)
            val S = r * 2 + 1
            val hucre = min(size.width, size.height) / S
            val bx = (size.width - hucre * S) / 2f
            val by = (size.height - hucre * S) / 2f
            val pal = o.optJSONArray("palet") ?: return@Canvas
            val bl = o.optJSONArray("bloklar") ?: return@Canvas

            run {
                // blokları kolon üst rengiyle planda boya (en yüksek blok kazanır, sınırın üstü atlanır)
                val kolon = HashMap<Int, IntArray>()  // kolon indeksi -> [maxY, palet indeksi]
                // Blocks are a flat list of x, y, z, palette index quadruples; the bound drops a
                // trailing incomplete group.
                for (i in 0 until bl.length() - 3 step 4) {
                    val x = bl.getInt(i); val y = bl.getInt(i + 1); val z = bl.getInt(i + 2); val c = bl.getInt(i + 3)
                    if (y > uzakYaricap) continue
                    val k = (x + r) * S + (z + r)
                    val ez = kolon[k]
                    if (ez == null || y > ez[0]) kolon[k] = intArrayOf(y, c)
                }
                for ((k, v) in kolon) {
                    val bxx = k / S; val bzz = k % S
                    // A palette index outside the palette reads as 0, which draws black.
                    val taban = pal.optInt(v[1])
                    // Brighter for higher columns: y=0 gives 0.95, y=-10 gives 0.75, y=20 gives
                    // 1.35 and is clamped to 1.15.
                    val yuk = ((v[0] + 10) * 0.02f + 0.75f).coerceIn(0.6f, 1.15f)
                    val renk = Color(
                        (((taban shr 16 and 0xff) * yuk).coerceAtMost(255f)) / 255f,
                        (((taban shr 8 and 0xff) * yuk).coerceAtMost(255f)) / 255f,
                        (((taban and 0xff) * yuk).coerceAtMost(255f)) / 255f,
                    )
                    // The extra half pixel overlaps neighbouring cells so no gaps show between
                    // them.
                    drawRect(renk, topLeft = Offset(bx + bxx * hucre, by + bzz * hucre), size = androidx.compose.ui.geometry.Size(hucre + 0.5f, hucre + 0.5f))
                }
            }

            val vl = o.optJSONArray("varliklar") ?: return@Canvas
            for (i in 0 until vl.length()) {
                val p = vl.getJSONObject(i)
                // Adding 0.5 puts the entity at the centre of its block cell.
                val px = bx + (p.optDouble("x").toFloat() + r + 0.5f) * hucre
                val pz = by + (p.optDouble("z").toFloat() + r + 0.5f) * hucre
                // "ben" is checked first, so it wins over "oyuncu".
                val renk = when {
                    p.optBoolean("ben") -> Renk.kirmizi
                    p.optBoolean("oyuncu") -> Renk.bedrock
                    else -> Renk.java
                }
                // The larger black circle drawn first shows as an outline around the coloured one.
                drawCircle(Color.Black, hucre * 0.75f, Offset(px, pz))
                drawCircle(renk, hucre * 0.6f, Offset(px, pz))
                if (p.optBoolean("oyuncu")) {
                    // isim etiketi
                    drawContext.canvas.nativeCanvas.drawText(p.optString("ad"), px + hucre, pz - hucre * 0.6f, yaziBoya)
                }
            }
        })
}
