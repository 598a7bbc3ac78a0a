/*
 * Exercises the console and chat tabs against the server mock: log filtering, quick and typed
 * commands, chat sub-tabs, sending as oneself and as the server, behaviour with long preloaded
 * lists, the read-only notice for a player, and the long-press penalty dialog. sekme picks a
 * bottom tab by its content description.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KonsolSohbetTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    /**
     * useUnmergedTree searches the icon node itself rather than the merged tab node.
     */
    private fun sekme(ad: String) = compose.onNodeWithContentDescription(ad, useUnmergedTree = true).performClick()

    @Test
    fun konsolSuzerKomutGonderirKomutHatasiniGosterir() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.ac()
        sekme("Konsol")
        // The console shows the mock's log line for this test's own login.
        compose.bekle("Kurucu uygulamaya giriş yaptı")
        compose.onNodeWithText("Canlı", substring = true).assertExists()
        // Each level filter shows only lines of that level: the warning line appears without the
        // error line, and the reverse holds under Hata.
        compose.onNodeWithText("Uyarı").performClick()
        compose.onNodeWithText("Can't keep up! Is the server overloaded?").assertExists()
        compose.onNodeWithText("Could not pass event PlayerMoveEvent to ZalsaVikCore").assertDoesNotExist()
        compose.onNodeWithText("Hata").performClick()
        compose.onNodeWithText("Could not pass event PlayerMoveEvent to ZalsaVikCore").assertExists()
        compose.onNodeWithText("Can't keep up! Is the server overloaded?").assertDoesNotExist()
        compose.onNodeWithText("Tümü").performClick()
        compose.onNodeWithText("tps").performClick()
        // Replies arrive through the console's polling loop, so the clock is advanced while
        // waiting.
        compose.akarakBekle("TPS (1d, 5d, 15d): 19.6, 19.6, 19.6")
        compose.onNode(hasSetTextAction()).performTextInput("uçur Ali")
        compose.onNodeWithContentDescription("Gönder").performClick()
        // The app shows its own message for an unknown command, while the mock's log holds the raw
        // server line that is checked below.
        compose.bekle("Bilinmeyen komut: uçur Ali")
        assertTrue(ortam.sunucu.konsol.any { it.getString("m") == "Unknown command: /uçur Ali" })
    }

    @Test
    fun sohbetSekmelerGonderimVeSunucuAdinaYazma() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.ac()
        sekme("Sohbet")
        compose.bekle("ada satan var mı")
        compose.onNodeWithText("Gardiyan").performClick()
        compose.onNodeWithText("küfür filtresine takıldı").assertExists()
        // The Gardiyan tab hides ordinary chat messages.
        compose.onNodeWithText("ada satan var mı").assertDoesNotExist()
        compose.onNodeWithText("Giriş/çıkış").performClick()
        compose.onNodeWithText("sunucuya katıldı").assertExists()
        compose.onNodeWithText("Genel").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("akşam etkinlik var")
        compose.onNodeWithContentDescription("Gönder").performClick()
        compose.akarakBekle("akşam etkinlik var")
        // A normal send is recorded under the logged-in user's name.
        assertEquals("Kurucu", ortam.sunucu.sohbet.last().getString("ad"))
        compose.onAllNodesWithText("Kurucu").onLast().performClick()   // Gönderen: sunucu adına
        compose.onNode(hasSetTextAction()).performTextInput("bakım 10 dakika")
        compose.onNodeWithContentDescription("Gönder").performClick()
        compose.akarakBekle("bakım 10 dakika")
        // After the sender is switched, the mock records the server's name instead.
        assertEquals("ZalsaVik Test", ortam.sunucu.sohbet.last().getString("ad"))
    }

    @Test
    fun doluTampondaYeniSatirVeMesajGorunurKayar() {
        ortam.oturum("Kurucu", "kurucu123")
        // Preloads 1500 console lines and 400 chat messages before the app opens, so both lists
        // start long and the new line and message must still scroll into view.
        repeat(1500) { ortam.sunucu.konsolYaz("INFO", "dolgu $it") }
        repeat(400) { ortam.sunucu.mesajEkle(org.json.JSONObject().put("tur", "sohbet").put("ad", "Ali").put("plat", "Java").put("m", "mesaj $it")) }
        ortam.ac()
        sekme("Konsol")
        // The last preloaded line must be loaded before anything is sent.
        compose.bekle("dolgu 1499")
        compose.onNode(hasSetTextAction()).performTextInput("uçur Ali")
        compose.onNodeWithContentDescription("Gönder").performClick()
        compose.akarakBekle("Unknown command: /uçur Ali")
        sekme("Sohbet")
        compose.bekle("mesaj 399")
        compose.onNode(hasSetTextAction()).performTextInput("en yeni mesaj")
        compose.onNodeWithContentDescription("Gönder").performClick()
        compose.akarakBekle("en yeni mesaj")
    }

    @Test
    fun yazmaIzniOlmayanaBilgiGosterilir() {
        ortam.oturum("Mert", "mert123")
        ortam.ac()
        sekme("Sohbet")
        // Mert has no permission to write in chat: the notice appears and the Gardiyan tab is not
        // offered.
        compose.bekle("Bu sunucuda sohbete yazma iznin yok.")
        compose.onNodeWithText("Gardiyan").assertDoesNotExist()
    }

    @Test
    fun mesajaUzunBasmakCezaPenceresiniAcar() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.sunucu.mesajEkle(org.json.JSONObject().put("tur", "sohbet").put("ad", "Deniz").put("plat", "Mobil").put("m", "uygulamadan yazdım"))
        ortam.ac()
        sekme("Sohbet")
        compose.bekle("uygulamadan yazdım")
        compose.mainClock.autoAdvance = false   // pencerede metin alanı varken saat elle ilerletilir
        // The message sent from the mobile platform is long-pressed first.
        compose.onNodeWithText("uygulamadan yazdım").performTouchInput { longClick() }
        // Advancing the clock by 1000 ms lets the long press complete and any dialog appear.
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("Deniz · ceza").assertDoesNotExist()   // mobildekine ceza yok
        // This message is one the mock already holds, and its long press opens the penalty dialog
        // for Zeynep.
        compose.onNodeWithText("ada satan var mı").performTouchInput { longClick() }
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("Zeynep · ceza").assertExists()
        compose.onNodeWithText("Sebep").performTextInput("reklam")
        compose.onNodeWithText("At").performClick()
        compose.akarakBekle("Uygulandı: kick")
        val ceza = ortam.sunucu.cezalar.last()
        // The mock's last penalty must be a kick of Zeynep with the reason reklam and a duration
        // of 1h, which the test did not type.
        assertEquals(listOf("kick", "Zeynep", "1h", "reklam"), listOf("tur", "ad", "sure", "sebep").map { ceza.getString(it) })
        // The kicked player must also be offline in the mock.
        assertTrue(!ortam.sunucu.oyuncular.getValue("Zeynep").getBoolean("cevrimici"))
    }
}
