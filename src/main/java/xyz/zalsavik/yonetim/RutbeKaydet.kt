/*
 * Saves a player's selected rank and duration through the API, then reloads the player's profile
 * into shared state. ApiHata failures go to the error state instead of propagating.
 */
package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun rutbeKaydet(
    ad: String,
    seciliRutbe: MutableState<String>,
    verilecekSureMetni: MutableState<String>,
    basariMesaji: MutableState<String>,
    durum: MutableState<JSONObject?>,
    hataMesaji: MutableState<String?>
) {
    try {
        val query = Api.q(
            "ad" to ad,
            "grup" to seciliRutbe.value,
            "sure" to verilecekSureMetni.value
        )
        // If this request throws ApiHata, the success message, the pause and the reload are all
        // skipped.
        Api.get("rutbe?$query")
        basariMesaji.value = "Rütbe kaydedildi."
        // The success message is set first, so it is visible during this pause before the reload.
        delay(800)
        yukle(ad, durum, hataMesaji)
    } catch (error: ApiHata) {
        hataMesaji.value = error.message
    }
}

/** Oyuncunun profilini yeniden yükler. */
internal suspend fun yukle(ad: String, durum: MutableState<JSONObject?>, hata: MutableState<String?>) {
    try { durum.value = Api.get("oyuncu?" + Api.q("ad" to ad)); hata.value = null }
    catch (e: ApiHata) { hata.value = e.message }
}
