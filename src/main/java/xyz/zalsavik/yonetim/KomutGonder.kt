/*
 * Requests the komut endpoint with c URL-encoded; an ApiHata message goes into hata.
 */
package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState

private suspend fun komutGonder(c: String, hata: MutableState<String?>) {
    try { Api.get("komut?" + Api.q("c" to c)) } catch (e: ApiHata) { hata.value = e.message }
}
