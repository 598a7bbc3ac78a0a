/*
 * Maps a list index to the key function's result for that item.
 */
package xyz.zalsavik.yonetim

import org.json.JSONObject

internal class CiftciEkraniAnahtarSecici(private val key: (Any?) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
