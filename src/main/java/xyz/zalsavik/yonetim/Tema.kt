/*
 * Supplies a dark Material 3 theme, styled building blocks (cards, pill labels, buttons, headers,
 * tabs, hint and error text) and formatters that turn epoch milliseconds, counts and byte sizes
 * into Turkish-locale strings. The composables take their colors from Renk and hold no state of
 * their own. Clicks and the selected tab are passed in by the caller as callbacks and values. The
 * formatters share no mutable state, and each date call builds its own SimpleDateFormat.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top-level shorthand for the platform monospace family.
 */
val mono: GenericFontFamily = FontFamily.Monospace

@Composable
fun ZalsaVikTema(icerik: @Composable () -> Unit) {
    // Starts from Material's dark scheme and overrides only the listed roles, so any role not
    // named here keeps its default dark color.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Renk.kirmizi,
            onPrimary = Color.White,
            background = Renk.zemin,
            onBackground = Renk.yazi,
            surface = Renk.kart,
            onSurface = Renk.yazi,
            surfaceVariant = Renk.kart2,
            onSurfaceVariant = Renk.soluk,
            error = Renk.tehlike,
            outline = Renk.cizgi,
        ),
        content = icerik,
    )
}

@Composable
fun Logo(yazıBoyutu: Int = 24) {
    // Builds one annotated string with two differently colored spans, so the two words render as a
    // single text run.
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = Color.White)) { append("Sunucu ") }
            withStyle(SpanStyle(color = Renk.kirmizi)) { append("Paneli") }
        },
        fontSize = yazıBoyutu.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Küçük bir telif ve iletişim notu. */
@Composable
fun AltBilgi(modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("© 2026 Sunucu Paneli · Tüm hakları saklıdır.", color = Renk.soluk, fontSize = 11.sp)
        Text("İletişim: noreply@panel.example", color = Renk.soluk, fontSize = 11.sp)
    }
}

@Composable
fun Kart(
    modifier: Modifier = Modifier,
    dolgu: Dp = 16.dp,
    icerik: @Composable ColumnScope.() -> Unit,
) {
    // Background and border get the same 18dp shape so the fill does not spill past the rounded
    // outline; padding comes last, so the dolgu inset lies inside both.
    Column(
        modifier
            .fillMaxWidth()
            .background(Renk.kart, RoundedCornerShape(18.dp))
            .border(1.dp, Renk.cizgi, RoundedCornerShape(18.dp))
            .padding(dolgu),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        content = icerik,
    )
}

@Composable
fun Etiket(metin: String, yaziRengi: Color, zeminRengi: Color) {
    // A corner radius this large is clamped to half the height, which gives the label fully
    // rounded ends at any text length.
    Text(
        metin,
        modifier = Modifier
            .background(zeminRengi, RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = yaziRengi,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun PlatformEtiketi(plat: String) {
    // An empty platform string draws nothing, and any unlisted name still gets a label, with fixed
    // fallback colors.
    when (plat) {
        "Bedrock" -> Etiket("Bedrock", Renk.bedrock, Renk.bedrockZ)
        "Mobil" -> Etiket("Mobil", Renk.tehlike, Renk.tehlikeZ)
        "Java" -> Etiket("Java", Renk.java, Renk.javaZ)
        "" -> {}
        else -> Etiket(plat, Color(0xFF5FE3C0), Color(0xFF10302A))
    }
}

@Composable
fun AnaDugme(
    metin: String,
    modifier: Modifier = Modifier,
    renk: Color = Renk.kirmizi,
    enabled: Boolean = true,
    tikla: () -> Unit,
) {
    // When enabled is false, the container switches to Renk.kart2 instead of the renk color.
    Button(
        onClick = tikla,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = renk,
            contentColor = Color.White,
            disabledContainerColor = Renk.kart2,
        ),
        modifier = modifier.heightIn(min = 52.dp),
    ) { Text(metin, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

@Composable
fun IkinciDugme(
    metin: String,
    modifier: Modifier = Modifier,
    yaziRengi: Color = Renk.yazi,
    zeminRengi: Color = Renk.kart2,
    tikla: () -> Unit,
) {
    OutlinedButton(
        onClick = tikla,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = zeminRengi, contentColor = yaziRengi),
        border = BorderStroke(1.dp, Renk.cizgi),
        modifier = modifier.heightIn(min = 46.dp),
    ) { Text(metin, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

@Composable
fun Baslik(
    metin: String,
    sağ: @Composable RowScope.() -> Unit = {},
) {
    // The title takes weight 1f, so it fills the leftover width and pushes whatever sağ draws to
    // the end of the row.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(metin, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        sağ()
    }
}

@Composable
fun Bilgi(metin: String) {
    Text(metin, color = Renk.soluk, fontSize = 12.sp, lineHeight = 17.sp)
}

@Composable
fun HataYazisi(metin: String?) {
    // Both null and whitespace-only messages render nothing, so callers can pass an error state
    // without checking it first.
    if (!metin.isNullOrBlank()) Text(metin, color = Renk.tehlike, fontSize = 13.sp)
}

/**
 * Eşit genişlikte seçim sekmeleri; seçili olan vurgulanır.
 */
@Composable
fun Sekmeler(
    secenekler: List<Pair<String, String>>,
    secili: String,
    sec: (String) -> Unit,
) {
    // The caller owns the selection: the row only compares each value with secili and reports
    // clicks through sec, so the highlight changes only after the caller updates secili.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Renk.kart, RoundedCornerShape(12.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair is read as (value, label), and weight(1f) gives every tab the same width; if
        // two pairs share a value, both are highlighted together.
        secenekler.forEach { (değer, ad) ->
            val aktif = değer == secili
            TextButton(
                onClick = { sec(değer) },
                shape = RoundedCornerShape(9.dp),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = if (aktif) Renk.cizgi else Color.Transparent,
                    contentColor = if (aktif) Color.White else Renk.soluk,
                ),
            ) {
                Text(ad, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

// ----- Biçimlendirme yardımcıları -----
private val TR = Locale("tr")

/**
 * There is no guard for zero or negative input, unlike tarih; it formats the instant in the
 * device's default time zone.
 */
fun saat(ms: Long): String = SimpleDateFormat("HH:mm", TR).format(Date(ms))
fun saatSn(ms: Long): String = SimpleDateFormat("HH:mm:ss", TR).format(Date(ms))
/**
 * Zero or negative timestamps are treated as unset and shown as "-".
 */
fun tarih(ms: Long): String =
    if (ms <= 0) "-" else SimpleDateFormat("dd.MM.yyyy HH:mm", TR).format(Date(ms))

/**
 * The Turkish locale groups thousands with dots, so 1234567 becomes "1.234.567".
 */
fun para(v: Long): String = "%,d".format(TR, v)

/**
 * Integer division truncates, so 59,999 ms gives "0 dk". 5,400,000 ms gives dk = 90, which becomes
 * 1 hour and 30 minutes, shown as "1 sa 30 dk".
 */
fun sure(ms: Long): String {
    var dk = ms / 60_000
    if (dk < 60) return "$dk dk"
    val sa = dk / 60
    dk %= 60
    return "$sa sa $dk dk"
}

/**
 * The MB branch keeps one decimal with a Turkish comma, so 1,572,864 becomes "1,5 MB". The KB
 * branch truncates, so 1,536 becomes "1 KB".
 */
fun boyut(b: Long): String = when {
    b >= 1_048_576 -> "%.1f MB".format(TR, b / 1_048_576.0)
    b >= 1_024 -> "${b / 1_024} KB"
    else -> "$b B"
}
