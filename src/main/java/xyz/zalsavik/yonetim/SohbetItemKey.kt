package xyz.zalsavik.yonetim

/**
 * Looks up items[p1] and applies key; an index outside the list throws.
 */
private class SohbetItemKey(private val key: (Any?) -> Any?, private val items: List<*>) :
    ((Int) -> Any?) { override fun invoke(p1: Int): Any? = key.invoke(items[p1]) }
