package xyz.zalsavik.yonetim

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SunucusuzGirisTest {
    private val ortam = Ortam()
    // Reddedilen bağlantı hemen döner: kuralın varsayılan (Unconfined) dağıtıcısı ping'i, ekran daha
    // açılırken işçi iş parçacığında sürdürür ve yazılan durum arada kaybolabilir. Cihazdaki gibi ana
    // iş parçacığında sürsün. (performScrollTo bu dağıtıcıyla dönmez; GirisTest onu kullanır.)
    private val compose = createEmptyComposeRule(StandardTestDispatcher())
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun sunucuYoksaGirisEkraniBaglanamadiginiSoyler() {
        ortam.sunucusuz()
        ortam.ac()
        compose.onNodeWithText("Giriş yap").assertIsNotEnabled()
        compose.onNodeWithText("Kullanım koşullarını").assertExists()
        compose.bekle("Sunucuya bağlanılamadı")
    }
}
