package xyz.zalsavik.yonetim

/**
 * Ignores its argument and always returns null, whatever the item is.
 */
private object KonsolNullKey : ((Any) -> Any?) { override fun invoke(p1: Any): Any? = null }
