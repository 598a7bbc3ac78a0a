/*
 * Tests the update dialog: the mock's surum field decides whether the dialog opens, and pressing
 * install either fails verification, sends the user to the unknown-sources setting, or starts the
 * package installer. The second test sets up Robolectric's package manager so that the downloaded
 * file and the installed app carry the same signing info, and uses SertifikaSorusu to answer
 * certificate checks from that info.
 */
package xyz.zalsavik.yonetim

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuncellemeTest {
    private val ortam = Ortam()
    // Pencerenin indirme eşyordamı cihazdaki gibi ana iş parçacığında sürsün: kuralın varsayılan
    // (Unconfined) dağıtıcısı onu IO dönüşünde işçi iş parçacığında sürdürür, pencere oradan çizilir.
    private val compose = createEmptyComposeRule(StandardTestDispatcher())
    @get:Rule val kurallar: RuleChain = RuleChain.outerRule(ortam).around(compose)

    @Test
    fun yeniSurumPenceresiVeDogrulanamayanDosyaReddedilir() {
        // Ortam sets surum to 7; raising it to 8 makes the app show the dialog, with 8 shown as
        // 0.8 and the installed version as 0.7.
        ortam.sunucu.guncelleme.put("surum", 8)
        ortam.oturum("Mert", "mert123")
        ortam.ac()
        compose.bekle("Yeni sürüm: 0.8")
        compose.onNodeWithText("Şu anki sürüm: 0.7").assertExists()
        compose.onNodeWithText("Konsolda arama ve daha hızlı sohbet.").assertExists()
        compose.onNodeWithText("Sonra").assertExists()
        compose.onNodeWithText("Güncelle ve kur").performClick()
        // This test registers neither archive info nor the certificate shadow, and the download
        // ends with the verification failure message.
        compose.bekle("İndirilen güncelleme doğrulanamadı")
    }

    /**
     * Robolectric APK ayrıştırmaz ve imza sertifikası sormayı desteklemez: indirilen dosyanın paket
     * bilgisini test verir, sertifika sorusunu [SertifikaSorusu] kurulu paketin imzalarıyla yanıtlar.
     */
    @Test
    @Config(shadows = [SertifikaSorusu::class])
    fun imzasiUyanPaketIzinIstenipKurucudaAcilir() {
        ortam.sunucu.guncelleme.put("surum", 8)
        ortam.oturum("Mert", "mert123")
        val c = ApplicationProvider.getApplicationContext<Context>()
        val pm = shadowOf(c.packageManager)
        val imza = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("3082a1b2c3d4"))) }
        // The installed package and the archive at the download path get the same SigningInfo, so
        // the signature comparison can succeed.
        pm.getInternalMutablePackageInfo(c.packageName).signingInfo = imza
        val apk = File(c.cacheDir, "guncelleme/zalsavik-yonetim.apk")
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = c.packageName; signingInfo = imza })
        // Install permission starts off, so the first press must open the settings screen instead
        // of the installer.
        pm.setCanRequestPackageInstalls(false)
        ortam.ac()
        compose.bekle("Yeni sürüm: 0.8")
        compose.onNodeWithText("Güncelle ve kur").performClick()
        compose.bekle("Önce \"bu kaynaktan yüklemeye izin ver\"i aç", alt = true)
        val uygulama = shadowOf(c as Application)
        val ayar = uygulama.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ayar.action)
        assertEquals("package:${c.packageName}", ayar.dataString)

        pm.setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Güncelle ve kur").performClick()
        // waitForIdle lets the StandardTestDispatcher run the download coroutine between checks.
        compose.waitUntil(10_000) { compose.waitForIdle(); uygulama.peekNextStartedActivity() != null }
        val kur = uygulama.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, kur.action)
        assertEquals("application/vnd.android.package-archive", kur.type)
        assertEquals("${c.packageName}.dosya", kur.data!!.authority)   // FileProvider, dosya_yollari.xml
        assertEquals(apk.name, kur.data!!.lastPathSegment)
        // The saved file must equal stubs/guncelleme.apk byte for byte.
        assertArrayEquals(File("stubs/guncelleme.apk").readBytes(), apk.readBytes())
    }

    @Test
    fun surum7VeAltiIcinPencereAcilmaz() {
        ortam.oturum("Mert", "mert123")
        ortam.ac()
        // Waiting for the header and then for idle gives any dialog a chance to appear before its
        // absence is checked.
        compose.bekle("Mert · Oyuncu")
        compose.waitForIdle()
        compose.onNodeWithText("Yeni sürüm", substring = true).assertDoesNotExist()
    }
}

/** ApplicationPackageManager.hasSigningCertificate: sertifika, kurulu paketin imzalarından biri mi. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SertifikaSorusu : ShadowApplicationPackageManager() {
    /**
     * Returns true when any signer of the installed package has exactly these bytes; a package
     * without info or signers gives false, and tur is not consulted.
     */
    @Implementation
    protected fun hasSigningCertificate(paket: String, sertifika: ByteArray, tur: Int): Boolean =
        getInternalMutablePackageInfo(paket)?.signingInfo?.apkContentsSigners.orEmpty().any { it.toByteArray().contentEquals(sertifika) }
}
