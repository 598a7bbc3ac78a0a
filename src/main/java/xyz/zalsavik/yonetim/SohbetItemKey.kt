package xyz.zalsavik.yonetim

/**
 * Looks up items[index] and applies key; an index outside the list throws.
 */
private class SohbetItemKey(private val key: (Any?) -> Any?, private val items: List<*>) :
    ((Int) -> Any?) { override fun invoke(index: Int): Any? = key.invoke(items[index]) }
