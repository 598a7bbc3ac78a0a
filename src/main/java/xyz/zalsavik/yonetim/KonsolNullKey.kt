/*
 * Key function that ignores its item and always returns null.
 */
package xyz.zalsavik.yonetim

private object KonsolNullKey : ((Any) -> Any?) { override fun invoke(item: Any): Any? = null }
