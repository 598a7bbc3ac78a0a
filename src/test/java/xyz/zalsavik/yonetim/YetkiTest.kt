/*
 * Covers the owner-only settings screens. In the first test, the owner removes the island-farmer
 * permission from the Oyuncu role, and the saved role list is read back from the server. Mert's
 * older saved session, which still carries that permission, is then reopened, and his panel must
 * drop the farmer section once the status reply arrives. The second test checks the about page:
 * version, server name, licence, the user's role, and the full terms text.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YetkiTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun kaldirilanIzinKaydedilirVeOyuncununPanelindenKalkar() {
        val mert = ortam.oturum("Mert", "mert123")        // eski izinlerle saklanmış oturum
        ortam.oturum("Kurucu", "kurucu123")
        val ekran = ortam.ac()
        compose.onNodeWithContentDescription("Daha", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Yetki ayarları").performClick()
        compose.bekle("Oyuncu")
        // Choosing the Oyuncu role and tapping Ada Çiftçisi toggles the farmer permission off for
        // that role.
        compose.onNodeWithText("Oyuncu").performScrollTo().performClick()
        compose.onNodeWithText("Ada Çiftçisi").performScrollTo().performClick()
        compose.onNodeWithText("Kaydet").performClick()
        compose.bekle("Yetki ayarları kaydedildi.")
        // The saved list must be exactly sohbet then oyunagir, in that order, with the farmer
        // permission gone.
        assertEquals(listOf("sohbet", "oyunagir"), ortam.sunucu.rolu("Mert").getJSONArray("izinler").let { a -> (0 until a.length()).map { a.getString(it) } })
        ekran.close()
        // Reopening Mert's session with its stale permission list shows that the panel does not
        // keep permissions from the stored session.
        ortam.sakla(mert)
        ortam.ac()
        compose.bekle("Mert · Oyuncu")
        compose.bekle("19.6")                          // ilk durum yanıtı; izinler onunla gelir
        compose.onNodeWithText("Oyuna gir ve adana git").assertExists()
        compose.onNodeWithText("Ada Çiftçisi").assertDoesNotExist()
    }

    @Test
    fun hakkindaSurumSunucuLisansVeRol() {
        ortam.oturum("Kurucu", "kurucu123")
        ortam.ac()
        compose.onNodeWithContentDescription("Daha", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Hakkında").performClick()
        // With no licence, the about page shows "-" as the licence and "süresiz" (unlimited) as
        // its expiry.
        compose.bekle("Lisans: - · süresiz")
        compose.onNodeWithText("Yönetici ve Oyuncu Paneli · sürüm 0.7").assertExists()
        compose.onNodeWithText("ZalsaVik Test").assertExists()
        compose.onNodeWithText("Rolün: Sunucu sahibi").assertExists()
        compose.onNodeWithText("Kullanım koşulları").performScrollTo().performClick()
        // The terms link must show the full KULLANIM_KOSULLARI text.
        compose.onNodeWithText(KULLANIM_KOSULLARI).assertExists()
    }
}
