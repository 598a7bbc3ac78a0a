/*
 * Checks that a saved session marked for fingerprint unlock opens on the lock screen, and that
 * choosing password login instead ends the stored session.
 */
package xyz.zalsavik.yonetim

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KilitTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun parmakIziSeciliyseKilitEkraniAcilirSifreyleGirisOturumuKapatir() {
        ortam.oturum("Mert", "mert123", parmak = true)
        ortam.ac()
        compose.onNodeWithText("Parmak izi ile aç").assertExists()
        compose.onNodeWithText("Mert").assertExists()
        // The panel header must be absent, which shows that the lock screen is up in place of the
        // panel.
        compose.onNodeWithText("Mert · Oyuncu").assertDoesNotExist()
        compose.onNodeWithText("Şifreyle giriş").performClick()
        compose.bekle("Giriş yap")
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("oturum", Context.MODE_PRIVATE)
        // The token key is expected to be present with an empty value, not removed.
        assertEquals("", prefs.getString("token", null))
    }
}
