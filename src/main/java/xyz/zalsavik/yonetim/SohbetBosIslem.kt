/*
 * Shared click action that does nothing when invoked.
 */
package xyz.zalsavik.yonetim

internal object SohbetBosIslem : (() -> Unit) { override fun invoke() {} }
