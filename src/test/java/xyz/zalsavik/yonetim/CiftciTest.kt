/*
 * Drives the farmer screen against the server mock as the player Mert: a partial sale of one
 * product, a sale of everything, then switching a setting off and checking the flag the mock has
 * stored.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")   // ürün listesi, depo kartının altında yer bulsun
class CiftciTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    /**
     * The environment rule wraps the compose rule, so the mock server starts before the compose
     * rule and stops after it.
     */
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun kismiSatisHepsiniSatmaVeAyar() {
        ortam.oturum("Mert", "mert123")
        ortam.ac()
        compose.onNodeWithContentDescription("Çiftçi", useUnmergedTree = true).performClick()
        compose.bekle("Sv. 3/10")
        compose.onNodeWithText("VIP").assertExists()          // oto öldürme izni yok
        compose.onNodeWithText("Buğday").performClick()
        compose.bekle("64 sat")
        compose.onNodeWithText("64 sat").performClick()
        compose.bekle("64 ürün satıldı: +128 TL")              // 64 × 2,5 × %80
        compose.bekle("Hepsini sat · 760 TL")                  // yeniden yüklendi: 236 × 2,5 × 0,8 + 120 × 3 × 0,8
        compose.onNodeWithText("Hepsini sat · 760 TL").performClick()
        // Selling everything takes two presses: the priced button, then a plain Hepsini sat
        // button.
        compose.onNodeWithText("Hepsini sat").performClick()
        // 356 is the 236 plus 120 units counted after the reload, and the earnings match the 760
        // TL shown on the button.
        compose.bekle("356 ürün satıldı: +760 TL (kilitli ürünler depoda kaldı)")
        compose.onNodeWithText("Toplama").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Toplama") and hasText("Kapalı")).fetchSemanticsNodes().isNotEmpty() }
        // The screen's Kapalı label is not enough on its own; the mock's ciftci state must also
        // show acik as false.
        assertEquals(false, ortam.sunucu.ciftci.getBoolean("acik"))
    }
}
