/*
 * Holds the app's fixed dark-theme palette as opaque ARGB colours. Each name ending in Z is a much
 * darker shade of its unsuffixed partner's hue.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.graphics.Color

// =====================================================================
// Renkler
// =====================================================================

object Renk {
    /**
     * Used as the background of the Scaffold and the lock screen.
     */
    val zemin = Color(0xFF0E0F12)
    val kart = Color(0xFF17191E)
    val kart2 = Color(0xFF20232A)
    val cizgi = Color(0xFF2A2E36)
    val cubuk = Color(0xFF121317)
    val yazi = Color(0xFFF4F5F7)
    val soluk = Color(0xFF9AA1AD)
    val acik = Color(0xFFC7CCD4)

    /**
     * Used as the tab indicator and fingerprint tint.
     */
    val kirmizi = Color(0xFFE30A17)
    val yesil = Color(0xFF3DDC84)
    val sari = Color(0xFFFFB020)

    val java = Color(0xFFFFC266)
    val javaZ = Color(0xFF3A2A10)
    val bedrock = Color(0xFF8CC6FF)
    val bedrockZ = Color(0xFF102A44)

    val tehlike = Color(0xFFFF8A91)
    val tehlikeZ = Color(0xFF2A1416)
}
