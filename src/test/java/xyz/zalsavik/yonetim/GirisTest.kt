/*
 * Checks the login screen when the license check fails: credentials can be typed and the terms
 * dialog opens and closes, yet the login button stays disabled.
 */
package xyz.zalsavik.yonetim

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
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
class GirisTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun lisansGecersizseGirisKapaliKalirVeKosullarOkunur() {
        // No oturum call is made, so the app opens on the login screen.
        ortam.ac()
        compose.bekle("ZalsaVik Test · lisans geçersiz: lisans sunucusuna ulaşılamadı")
        compose.onNodeWithText("Kullanıcı adı").performTextInput("Kurucu")
        compose.onNodeWithText("Şifre (oyundaki hesabın)").performTextInput("kurucu123")
        // The link is scrolled into view first, since it may sit below the visible part of the
        // form.
        compose.onNodeWithText("Oku").performScrollTo().performClick()
        compose.onNodeWithText("Kullanım koşulları").assertExists()
        compose.onNodeWithText(KULLANIM_KOSULLARI).assertExists()
        compose.onNodeWithText("Kapat").performClick()
        compose.onNodeWithText("Kullanım koşulları").assertDoesNotExist()
        // koşullar onaylansa da lisans geçersizken giriş açılmaz
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        compose.onNodeWithText("Giriş yap").assertIsNotEnabled()
    }
}
