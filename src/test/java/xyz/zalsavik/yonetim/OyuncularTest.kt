/*
 * Checks the players screen as the owner account Kurucu. The online list shows per-platform tab
 * counts, and the Bedrock tab filters the list. The search box narrows the list, and a search that
 * matches no listed player offers to open that name's profile directly. On a profile, the owner
 * applies a timed rank and a spawn teleport; the test reads the results back from the server's
 * stored player data. Applying a rank to an offline player must be refused with a message.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OyuncularTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun listeAramaSekmeSayilariVeProfilAcma() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.ac()
        compose.onNodeWithContentDescription("Oyuncular", useUnmergedTree = true).performClick()
        // The tab counts add up: the test expects 4 online in total, split as Java 2 and Bedrock
        // 2.
        compose.bekle("4 çevrimiçi")
        compose.onNodeWithText("Java 2").assertExists()
        compose.onNodeWithText("Bedrock 2").performClick()
        compose.onNodeWithText("Zeynep").assertExists()
        // Ali is a Java player, so the Bedrock tab must hide him while it still lists Zeynep.
        compose.onNodeWithText("Ali").assertDoesNotExist()
        compose.onNodeWithText("Tümü 4").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("kem")
        // "kem" matches no online player, so the list offers a shortcut that opens that name's
        // profile instead.
        compose.onNodeWithText("\"kem\" profilini aç").assertExists()
        // Replacing the query with "ali", rather than appending to it, narrows the list to Ali, so
        // Zeynep must be gone.
        compose.onNode(hasSetTextAction()).performTextReplacement("ali")
        compose.onNodeWithText("Zeynep").assertDoesNotExist()
        compose.onNodeWithText("Ali").performClick()
        compose.bekle("Ada · Ali · 42 ms")
    }

    @Test
    fun profilRutbeVeSpawn() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.ac()
        compose.onNodeWithContentDescription("Oyuncular", useUnmergedTree = true).performClick()
        compose.bekle("Ali")
        compose.onNodeWithText("Ali").performClick()
        compose.bekle("Ada · Ali · 42 ms")
        compose.onNodeWithText("Çevrimiçi").assertExists()
        compose.onNodeWithText("15.250 TL").assertExists()
        compose.onNodeWithText("Sv. 4 · Gün 12").assertExists()
        // Ali starts with no rank. Picking VIP and the 7g duration, then applying, sends a
        // seven-day VIP rank.
        compose.onNodeWithText("Rütbesiz ▾").performScrollTo().performClick()
        compose.onNodeWithText("VIP").performClick()
        compose.onNodeWithText("7g").performClick()
        compose.onNodeWithText("Rütbeyi uygula").performScrollTo().performClick()
        compose.bekle("Rütbe uygulandı.")
        // An exact match on the stored group array proves the rank replaced Ali's groups rather
        // than being appended to them.
        assertEquals("[\"vip\"]", ortam.sunucu.oyuncular.getValue("Ali").getJSONArray("gruplar").toString())
        compose.onNodeWithText("Spawna ışınla").performScrollTo().performClick()
        compose.bekle("Ali spawna ışınlandı")
        assertEquals("Spawn", ortam.sunucu.oyuncular.getValue("Ali").getString("yer"))
    }

    @Test
    fun cevrimdisiOyuncuyaRutbeUygulanamaz() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.ac()
        compose.onNodeWithContentDescription("Oyuncular", useUnmergedTree = true).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Kemal")
        // Kemal is offline, so he can only be reached through the search shortcut. His profile
        // shows a last-seen line instead of the online badge.
        compose.onNodeWithText("\"Kemal\" profilini aç").performClick()
        compose.bekle("son görülme", alt = true)
        compose.onNodeWithText("Çevrimdışı").assertExists()
        compose.bekle("VIP ▾")   // sahip olduğu son rütbe seçili gelir
        compose.onNodeWithText("Rütbeyi uygula").performScrollTo().performClick()
        compose.bekle("Uygulanamadı, oyuncu sunucuda değil.")
    }
}
