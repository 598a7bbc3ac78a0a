package xyz.zalsavik.yonetim

/** Her öğe için null döndürür. */
object NullAnahtar : (Any?) -> Any? {
    /**
     * Ignores the item; every input, including null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
