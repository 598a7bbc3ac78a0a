/*
 * Walks the file browser as the owner against the server mock: moving into and out of a folder,
 * saving a server file to a device location, uploading a file with the same name twice, and
 * finding the backup. Picker results are delivered by sonucVer, which waits for the screen's
 * result request and answers it with an Intent whose Uri points at a stream registered with the
 * shadow content resolver.
 */
package xyz.zalsavik.yonetim

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DosyalarTest {
    private val ortam = Ortam()
    private val compose = createEmptyComposeRule()
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun gezinmeIndirmeYuklemeVeYedek() {
        ortam.oturum("Kurucu", "kurucu123")
        val ekran = ortam.ac()
        compose.onNodeWithContentDescription("Daha", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Dosyalar").performClick()
        compose.bekle("/ plugins / ZalsaVikCore")
        compose.bekle("Klasör · 1 öğe")   // diller: içinde bir dosya
        compose.onNodeWithText("diller").performClick()
        compose.bekle("tr.yml")
        // The .. entry goes up one level, back to the folder that holds config.yml.
        compose.onNodeWithText("..").performClick()
        compose.bekle("config.yml")

        // indir: seçili dosya kaydetme penceresinin verdiği yere yazılır
        val hedef = Uri.parse("content://test/config.yml")
        val yazilan = ByteArrayOutputStream()
        compose.onNodeWithText("İndir").performClick()
        // Pressing İndir with nothing selected only shows a prompt.
        compose.bekle("Önce bir dosya seç.")
        compose.onNodeWithText("config.yml").performClick()
        compose.onNodeWithText("İndir").performClick()
        // Anything written to hedef through the shadow content resolver ends up in yazilan, so the
        // downloaded bytes can be compared with the mock's file.
        sonucVer(ekran) { shadowOf(it.contentResolver).registerOutputStream(hedef, yazilan); Intent().setData(hedef) }
        compose.bekle("config.yml indirildi.")
        assertEquals(ortam.sunucu.dosya("/plugins/ZalsaVikCore/config.yml").readText(), yazilan.toString())

        // yükle: aynı adla iki kez; ikincisinde eskisi yedeklenir
        val kaynak = Uri.parse("content://test/yeni")
        for (icerik in listOf("birinci", "ikinci")) {
            compose.onNodeWithText("Yükle").performClick()
            sonucVer(ekran) { shadowOf(it.contentResolver).registerInputStream(kaynak, ByteArrayInputStream(icerik.toByteArray())); Intent().setData(kaynak) }
            // The mock's copy must hold this round's content before the notice and the list are
            // checked.
            compose.waitUntil(10_000) { ortam.sunucu.dosya("/plugins/ZalsaVikCore/dosya").let { it.isFile && it.readText() == icerik } }
            compose.bekle("dosya yüklendi. Eski dosya yedeklendi.")
            // liste yenilenince satır yeni boyutu gösterir
            compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("${icerik.length} B · ", substring = true)) }.isSuccess }
        }
        assertEquals("ikinci", ortam.sunucu.dosya("/plugins/ZalsaVikCore/dosya").readText())
        // single fails unless exactly one backup name ends with -dosya, and that backup must hold
        // the content of the first upload.
        val yedek = ortam.sunucu.dosya("/yedekler-uygulama").listFiles()!!.single { it.name.endsWith("-dosya") }
        assertEquals("birinci", yedek.readText())
        compose.onNodeWithText("Yedekler").performClick()
        // The Yedekler button opens the backup folder, whose listing must include the backup just
        // found.
        compose.bekle("/ yedekler-uygulama")
        compose.bekle(yedek.name)
    }

    /**
     * Waits until the activity has asked for a result, then takes that request off the shadow's
     * queue and delivers RESULT_OK with the Intent built by sonuc.
     */
    private fun sonucVer(ekran: androidx.test.core.app.ActivityScenario<MainActivity>, sonuc: (Activity) -> Intent) {
        // onActivity runs its block on the main thread, so the flag is captured in a local and
        // read after the call returns.
        compose.waitUntil(10_000) { var istendi = false; ekran.onActivity { istendi = shadowOf(it).peekNextStartedActivityForResult() != null }; istendi }
        ekran.onActivity { a ->
            val istek = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(istek.intent, Activity.RESULT_OK, sonuc(a))
        }
    }
}
