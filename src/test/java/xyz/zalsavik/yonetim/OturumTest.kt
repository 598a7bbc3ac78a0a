/*
 * Tests session handling: a stored session opens the panel and returns to login once the mock ends
 * it, logging out from the Daha menu also ends the session on the mock, and the bottom tabs and
 * menu entries depend on the role.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OturumTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun saklananOturumPaneliAcarSunucuReddedinceGiriseDoner() {
        // The token is kept so the test can act on the mock directly.
        val token = ortam.oturum("Kurucu", "kurucu123").getString("token")
        ortam.ac()
        compose.bekle("Kurucu · Sunucu sahibi")
        compose.onNodeWithText("ZalsaVik Test").assertExists()
        ortam.getKod("cikis", token)           // sunucu oturumu bitirir
        compose.akarakBekle("Giriş yap")        // sonraki durum yoklaması 401 alır
        // The app clears its token to an empty string after the rejection.
        assertEquals("", Api.token)
    }

    @Test
    fun dahadanCikisSunucudakiOturumuDaBitirir() {
        val token = ortam.oturum("Mert", "mert123").getString("token")
        ortam.ac()
        compose.onNodeWithContentDescription("Daha", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Çıkış yap").performClick()
        compose.bekle("Giriş yap")
        // The old token must now be refused by the mock.
        assertEquals(401, ortam.getKod("durum", token))
    }

    @Test
    fun sahipTumSekmeleriGorurGeriTusuKokeDoner() {
        ortam.oturum("Kurucu", "kurucu123")
        val ekran = ortam.ac()
        compose.bekle("Kurucu · Sunucu sahibi")
        // The owner sees all five main tabs.
        for (s in listOf("Panel", "Konsol", "Sohbet", "Oyuncular", "Daha")) compose.onNodeWithContentDescription(s, useUnmergedTree = true).assertExists()
        compose.onNodeWithContentDescription("Çiftçi", useUnmergedTree = true).assertDoesNotExist()   // konsolu olana ayrı sekme yok
        compose.onNodeWithContentDescription("Daha", useUnmergedTree = true).performClick()
        for (s in listOf("Çiftçi", "Dosyalar", "Oyunu izle", "Yetki ayarları", "Hakkında")) compose.onNodeWithText(s).assertExists()
        compose.onNodeWithText("Hakkında").performClick()
        compose.bekle("Bağlı sunucu")
        // The first back press returns from Hakkında to the Daha menu, and the second returns to
        // the panel.
        ekran.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.bekle("Çıkış yap")
        ekran.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.bekle("Kurucu · Sunucu sahibi")
    }

    @Test
    fun oyuncuYalnizIzinliSekmeleriGorur() {
        ortam.oturum("Mert", "mert123")
        ortam.ac()
        compose.bekle("Mert · Oyuncu")
        for (s in listOf("Panel", "Sohbet", "Çiftçi", "Daha")) compose.onNodeWithContentDescription(s, useUnmergedTree = true).assertExists()
        // A player gets no Konsol or Oyuncular tab.
        for (s in listOf("Konsol", "Oyuncular")) compose.onNodeWithContentDescription(s, useUnmergedTree = true).assertDoesNotExist()
        compose.onNodeWithContentDescription("Daha", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Adana git").assertExists()
        // None of the owner-only menu entries are listed.
        for (s in listOf("Dosyalar", "Oyunu izle", "Yetki ayarları")) compose.onNodeWithText(s).assertDoesNotExist()
        // No text on screen contains Yetki at all, checked by substring.
        assertTrue(compose.yok("Yetki"))
    }
}
