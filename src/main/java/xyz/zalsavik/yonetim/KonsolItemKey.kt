/*
 * Adapts an item-based key function to lookups by index into items.
 */
package xyz.zalsavik.yonetim

private class KonsolItemKey(private val key: (Any?) -> Any?, private val items: List<*>) :
    ((Int) -> Any?) { override fun invoke(index: Int): Any? = key.invoke(items[index]) }
