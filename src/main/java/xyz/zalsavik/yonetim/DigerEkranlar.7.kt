package xyz.zalsavik.yonetim

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Small state readers and writers used by GorunumEkrani and DosyalarEkrani, plus a helper
// that starts a coroutine from three states.

internal fun gorunumMetin1(state: MutableState<String>): String = state.value

private fun gorunumListe(state: MutableState<List<String>>): List<String> = state.value

private fun gorunumMetin2(state: MutableState<String>): String = state.value

private fun gorunumMetin3(state: MutableState<String>): String = state.value

private fun gorunumMetin4(state: MutableState<String>): String = state.value

private fun gorunumMetin5(state: MutableState<String>): String = state.value

private fun gorunumMetin6(state: MutableState<String>): String = state.value

private fun gorunumBayrak1(state: MutableState<Boolean>): Boolean = state.value

internal fun gorunumBayrak1Ata(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun gorunumWebView(state: MutableState<WebView>): WebView = state.value

private fun gorunumBayrak2(state: MutableState<Boolean>): Boolean = state.value

private fun gorunumBayrak2Ata(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun gorunumBayrak3(state: MutableState<Boolean>): Boolean = state.value

private fun gorunumBayrak3Ata(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun gorunumBayrak4(state: MutableState<Boolean>): Boolean = state.value

private fun gorunumBayrak4Ata(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun gorunumMetin7(state: MutableState<String>): String = state.value

private fun gorunumJson(state: MutableState<JSONObject>): JSONObject = state.value

private fun gorunumMetin8(state: MutableState<String>): String = state.value

private fun gorunumBayrak5(state: MutableState<Boolean>): Boolean = state.value

internal fun gorunumBayrak5Ata(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * intValue reads the primitive Int without boxing it.
 */
private fun gorunumSayi(state: MutableIntState): Int = state.intValue

// Starts the view refresh work on the given scope with the three states it needs.
private fun gorunumBaslat(
    scope: CoroutineScope,
    state: MutableState<*>,
    state1: MutableState<*>,
    state2: MutableState<*>,
) {
    // The returned Job is dropped, so this work stops only when scope is cancelled. The call
    // returns before gorunumYenile runs, and anything it throws goes to the scope's handler rather
    // than to the caller.
    scope.launch { gorunumYenile(state, state1, state2) }
}

internal fun gorunumMetin9(state: MutableState<String>): String = state.value

private fun dosyalarMetin1Ata(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * List equality goes element by element, and each JSONObject element compares by reference.
 */
private fun dosyalarListeAta(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

/**
 * JSONObject keeps identity equality, so writing back the same instance after editing it in place
 * gives a value equal to the current one.
 */
internal fun dosyalarJsonAta(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun dosyalarMetin2Ata(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun dosyalarMetin3Ata(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Pair equality compares the ByteArray by reference, so a new pair with identical bytes in a
 * different array is not equal to the current value.
 */
internal fun dosyalarYuklemeAta(state: MutableState<Pair<String, ByteArray>>, value: Pair<String, ByteArray>) {
    state.value = value
}

private fun gorunumMetin1Ata(state: MutableState<String>, value: String) {
    state.value = value
}

private fun gorunumListeAta(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun gorunumMetin2Ata(state: MutableState<String>, value: String) {
    state.value = value
}

private fun gorunumMetin3Ata(state: MutableState<String>, value: String) {
    state.value = value
}

private fun gorunumMetin4Ata(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun gorunumMetin5Ata(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun gorunumMetin6Ata(state: MutableState<String>, value: String) {
    state.value = value
}

private fun gorunumWebViewAta(state: MutableState<WebView>, value: WebView) {
    state.value = value
}

private fun gorunumMetin7Ata(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Same as dosyalarJsonAta: pass a new JSONObject, not the current one edited in place.
 */
private fun gorunumJsonAta(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

internal fun gorunumMetin8Ata(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes through intValue so the Int is not boxed.
 */
private fun gorunumSayiAta(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun gorunumMetin9Ata(state: MutableState<String>, value: String) {
    state.value = value
}
