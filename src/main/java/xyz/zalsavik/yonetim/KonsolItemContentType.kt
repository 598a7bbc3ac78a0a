/*
 * Adapts an item-based contentType function to lookups by index into items.
 */
package xyz.zalsavik.yonetim

private class KonsolItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : ((Int) -> Any?) { override fun invoke(index: Int): Any? = contentType.invoke(items[index]) }
