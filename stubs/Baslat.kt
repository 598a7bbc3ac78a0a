// The start here: Robolectric is this app's host, so the app is started as Robolectric runs it.
// Starts the server stand-in, points the app's address setting at it, launches MainActivity and
// prints what the first screen shows. Run it with the README's start command.
package xyz.zalsavik.sunucu

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.zalsavik.yonetim.MainActivity

@RunWith(RobolectricTestRunner::class)
class Baslat {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun uygulamayiAc() {
        val sunucu = SunucuTaklidi().baslat()
        System.setProperty("zalsavik.adres", sunucu.adres)
        println("Sunucu taklidi: ${sunucu.adres}")
        ActivityScenario.launch(MainActivity::class.java).use {
            // the first screen asks the server at once; wait for its answer before printing
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Sunucuya bağlanılıyor…")).fetchSemanticsNodes().isEmpty() }
            println("İlk ekran:\n" + compose.onNode(isRoot()).printToString().lines()
                .filter { "Text =" in it || "Disabled" in it }.joinToString("\n"))
        }
        sunucu.durdur()
    }
}
