/*
 * Reads and changes the farmer state kept on the server. Each action runs Api.get in a coroutine
 * of the caller's scope, then reloads the "ciftci" object into d through ciftciYukle, so the
 * screen shows the new counts. Any ApiHata goes into hata and is not rethrown.
 */
package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Ada Çiftçisi'nin sunucu işlemleri: CiftciEkrani ve parçaları durumları tutucularıyla verir.

internal suspend fun ciftciYukle(d: MutableState<JSONObject?>, hata: MutableState<String?>) {
    try { d.value = Api.get("ciftci"); hata.value = null }
    catch (e: ApiHata) { hata.value = e.message }
}

/**
 * A failure clears bildirim, so an earlier success message does not stay beside the new error.
 */
internal fun sat(kapsam: CoroutineScope, bildirim: MutableState<String?>, hata: MutableState<String?>,
                 d: MutableState<JSONObject?>, m: String?, n: Int) = kapsam.launch {
    try {
        val r = Api.get("ciftci/sat?" + Api.q("m" to m, "n" to n))
        bildirim.value = "${para(r.optLong("satilan"))} ürün satıldı: +${para(r.optLong("kazanc"))} TL" +
            (if (r.optBoolean("kilitli_kaldi")) " (kilitli ürünler depoda kaldı)" else "")
        hata.value = null; ciftciYukle(d, hata)
    } catch (e: ApiHata) { hata.value = e.message; bildirim.value = null }
}

internal fun ayar(kapsam: CoroutineScope, d: MutableState<JSONObject?>, hata: MutableState<String?>, a: String, v: Boolean) =
    kapsam.ayar(d, hata, a, v)

/**
 * JvmName is needed because this extension and the top-level ayar take the same parameter types,
 * so without it they would clash on the JVM.
 */
@JvmName("kapsamdaAyar")
internal fun CoroutineScope.ayar(d: MutableState<JSONObject?>, hata: MutableState<String?>, a: String, v: Boolean) = launch {
    try { Api.get("ciftci/ayar?" + Api.q("a" to a, "v" to (if (v) 1 else 0))); ciftciYukle(d, hata) }
    catch (e: ApiHata) { hata.value = e.message }
}
