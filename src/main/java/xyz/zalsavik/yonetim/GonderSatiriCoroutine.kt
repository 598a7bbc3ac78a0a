/*
 * Suspends only while handing the line m to the gonder callback.
 */
package xyz.zalsavik.yonetim

private suspend fun gonderSatiriCoroutine(gonder: suspend (String) -> Unit, m: String) { gonder(m) }
