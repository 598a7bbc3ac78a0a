/*
 * Opens the game viewer as the owner, waits for it to fall back from the 3D view to the 2D map,
 * then sends tps from its command box and expects the mock's reply.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GorunumTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun ilkOyuncuIzlenir3DCizilemeyince2DHaritayaGecilirKomutYanitiGosterilir() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.ac()
        compose.onNodeWithContentDescription("Daha", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Oyunu izle").performClick()
        compose.bekle("Ali izleniyor · canlı 3D")          // Rehber_Bot hiç seçilmez
        // From here on the test drives the clock, so the screen's timed loops move only through
        // akarakBekle and advanceTimeBy.
        compose.mainClock.autoAdvance = false
        compose.akarakBekle("2D haritaya geçildi.", alt = true)   // WebView burada betik çalıştırmaz
        compose.onNodeWithText("2D harita · veri 5", substring = true).assertExists()
        compose.onNodeWithText("Komut").performClick()
        // Lets the command input appear before any text is typed into it.
        compose.mainClock.advanceTimeBy(100)
        // The only node with a set-text action is expected to be the command field.
        compose.onNode(hasSetTextAction()).performTextInput("tps")
        compose.onNodeWithText("Gönder").performClick()
        compose.akarakBekle("TPS (1d, 5d, 15d): 19.6, 19.6, 19.6")
    }
}
