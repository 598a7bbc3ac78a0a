/*
 * Maps an index to the content-type function's result for that item, which may be null.
 */
package xyz.zalsavik.yonetim

import org.json.JSONObject

internal class CiftciEkraniIcerikTipiSecici(private val contentType: (Any?) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
