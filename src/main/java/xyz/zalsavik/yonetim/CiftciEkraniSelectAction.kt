/*
 * Builds a click handler that stores the given product JSON as the selection.
 */
package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun ciftciEkraniSelectAction(u: JSONObject, secili: MutableState<JSONObject?>): () -> Unit {
    return { secili.value = u }
}
