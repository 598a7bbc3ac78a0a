/*
 * Runs the enter-game flow end to end as the player Mert. The user starts the proxy from the
 * panel, watches it go from connecting to in game with its remaining time, and goes back to the
 * panel. From the panel's island card the user reopens the screen and leaves the game. The ortam
 * rule wraps the Compose rule, so ortam is set up first and torn down last.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OyunaGirTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun vekilBaslarOyundaGorunurVeDurur() {
        ortam.oturum("Mert", "mert123")
        val ekran = ortam.ac()
        compose.bekle("Sunucu çalışıyor", alt = true)
        compose.onNodeWithText("Oyuna gir ve adana git").performClick()
        compose.bekle("Çevrimdışı", alt = true)
        // The first click opens the enter-game screen in its offline state. The second click, on
        // the same label further down that screen, starts the proxy and brings up the connecting
        // text.
        compose.onNodeWithText("Oyuna gir ve adana git").performScrollTo().performClick()
        compose.bekle("Bağlanıyor…", alt = true)
        compose.akarakBekle("Oyunda · adanda AFK · Ada · Mert", alt = true)   // taklit bağlanmayı bitirince
        compose.onNodeWithText("Süre").assertExists()
        compose.onNodeWithText("7 sa 59 dk").assertExists()
        // Back goes through the activity's OnBackPressedDispatcher, as the system back button
        // would. The panel then shows the island card, so the proxy is still running after leaving
        // the screen.
        ekran.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.akarakBekle("Karakterin adanda")
        compose.onNodeWithText("Karakterin adanda").performClick()
        compose.bekle("Oyundan çık")
        compose.onNodeWithText("Oyundan çık").performScrollTo().performClick()
        compose.bekle("Çevrimdışı", alt = true)
    }
}
