/*
 * Key function that returns null for every item it receives.
 */
package xyz.zalsavik.yonetim

private object SohbetNullKey : ((Any) -> Any?) { override fun invoke(item: Any): Any? = null }
