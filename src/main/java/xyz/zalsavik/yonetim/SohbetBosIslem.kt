package xyz.zalsavik.yonetim

/**
 * Invoking it has no effect and returns at once.
 */
private object SohbetBosIslem : (() -> Unit) { override fun invoke() {} }
