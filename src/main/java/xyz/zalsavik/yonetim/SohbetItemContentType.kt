package xyz.zalsavik.yonetim

private class SohbetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : ((Int) -> Any?) {
    /**
     * Looks up items[index] and applies contentType; an index outside the list throws.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
