/*
 * Checks which parts of the home panel each role sees, and that its numbers come from the server.
 * A moderator gets guardian warnings, recent events and announcements, but no restart or stop. A
 * player gets only the enter-game button. For the owner, restart and stop each go through a
 * confirm dialog, and an announcement longer than 200 characters is cut before sending. The
 * results are read back from the server object's console, chat and stopped flag.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun sayilarVeOlaylarSunucudanGelirYetkisizKisimlarGizlenir() {
        ortam.oturum("Ayse", "ayse123")   // moderatör: duyuru ve gardiyan var, güç yok
        ortam.ac()
        compose.bekle("Sunucu çalışıyor", alt = true)
        // The expected online count is computed from the server's player map when the test runs,
        // so the assertion follows whatever the fixture data holds.
        val cevrimici = ortam.sunucu.oyuncular.values.count { it.optBoolean("cevrimici") }
        compose.onNodeWithText("$cevrimici").assertExists()
        compose.onNodeWithText("Gardiyan uyarısı").assertExists()
        compose.onNodeWithText("Gardiyan · küfür filtresine takıldı").assertExists()
        compose.onNodeWithText("Ali girdi · Java").assertExists()
        compose.onNodeWithText("Duyuru").assertExists()
        compose.onNodeWithText("Yeniden başlat").assertDoesNotExist()
        compose.onNodeWithText("Oyuna gir ve adana git").assertDoesNotExist()
        compose.onNodeWithText("Ada Çiftçisi").assertExists()
        // bir oyuncu atılınca sayı ve olaylar bir sonraki yoklamada güncellenir
        ortam.sunucu.oyuncular.getValue("Ali").put("cevrimici", false)
        // The change is made on the server object alone, with no UI action, so only polling can
        // update the panel. For example, a count of 4 must become 3.
        compose.akarakBekle("${cevrimici - 1}")
    }

    @Test
    fun oyuncuGardiyanVeGucKisimlariniGormez() {
        ortam.oturum("Mert", "mert123")
        ortam.ac()
        compose.bekle("Sunucu çalışıyor", alt = true)
        compose.onNodeWithText("Oyuna gir ve adana git").assertExists()
        // Each label is checked on its own, so a section that leaks to the player role fails the
        // test by name.
        for (s in listOf("Gardiyan uyarısı", "Son olaylar", "Duyuru", "Yeniden başlat", "Durdur"))
            compose.onNodeWithText(s).assertDoesNotExist()
    }

    @Test
    fun yenidenBaslatVeDurdurOnaylaGonderilir() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.ac()
        compose.bekle("Sunucu çalışıyor", alt = true)
        compose.onNodeWithText("Yeniden başlat").performClick()
        compose.onNodeWithText("Sunucu yeniden başlatılsın mı?").assertExists()
        // The dialog's confirm button has the same label as the panel button; onLast picks the
        // dialog's button.
        compose.onAllNodesWithText("Yeniden başlat").onLast().performClick()
        compose.bekle("Yeniden başlatılıyor")
        // Restart is confirmed through the server console rather than only by the UI text.
        assertTrue(ortam.sunucu.konsol.any { "restarting" in it.getString("m") })
        compose.onNodeWithText("Durdur").performClick()
        compose.onNodeWithText("Vazgeç").performClick()
        // Cancelling the stop dialog must leave the server running.
        assertEquals(false, ortam.sunucu.durduruldu)
        compose.onNodeWithText("Durdur").performClick()
        compose.onAllNodesWithText("Durdur").onLast().performClick()
        compose.bekle("Durduruluyor")
        assertTrue(ortam.sunucu.durduruldu)
    }

    @Test
    fun duyuru200KarakterleSinirliGonderilir() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.ac()
        compose.bekle("Sunucu çalışıyor", alt = true)
        compose.mainClock.autoAdvance = false   // pencerede metin alanı varken saat elle ilerletilir
        compose.onNodeWithText("Duyuru").performClick()
        // With the clock held, a 100 ms step lets the dialog's text field appear before typing
        // starts.
        compose.mainClock.advanceTimeBy(100)
        // 250 characters are typed, but the last chat message must be exactly the first 200, so
        // the app enforces the limit before sending.
        compose.onNodeWithText("Mesaj").performTextInput("a".repeat(250))
        compose.onNodeWithText("Gönder").performClick()
        compose.akarakBekle("Duyuru gönderildi")
        assertEquals("a".repeat(200), ortam.sunucu.sohbet.last().getString("m"))
    }
}
