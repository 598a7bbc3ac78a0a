package xyz.zalsavik.yonetim

private class SohbetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : ((Int) -> Any?) {
    /**
     * Looks up items[p1] and applies contentType; an index outside the list throws.
     */
    override fun invoke(p1: Int): Any? =
        contentType.invoke(items[p1])
}
