/*
 * Key function that ignores its argument and always returns null.
 */
package xyz.zalsavik.yonetim

internal object CiftciEkraniVarsayilanAnahtar : (Any?) -> Void? {
    override fun invoke(index: Any?): Void? = null
}
