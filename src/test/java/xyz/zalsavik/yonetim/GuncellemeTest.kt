package xyz.zalsavik.yonetim

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuncellemeTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun yeniSurumPenceresiVeDogrulanamayanDosyaReddedilir() {
        ortam.sunucu.guncelleme.put("surum", 8)
        ortam.oturum("Mert", "mert123")
        ortam.ac()
        compose.bekle("Yeni sürüm: 0.8")
        compose.onNodeWithText("Şu anki sürüm: 0.7").assertExists()
        compose.onNodeWithText("Konsolda arama ve daha hızlı sohbet.").assertExists()
        compose.onNodeWithText("Sonra").assertExists()
        compose.onNodeWithText("Güncelle ve kur").performClick()
        compose.bekle("İndirilen güncelleme doğrulanamadı")
    }

    @Test
    fun surum7VeAltiIcinPencereAcilmaz() {
        ortam.oturum("Mert", "mert123")
        ortam.ac()
        compose.bekle("Mert · Oyuncu")
        compose.waitForIdle()
        compose.onNodeWithText("Yeni sürüm", substring = true).assertDoesNotExist()
    }
}
