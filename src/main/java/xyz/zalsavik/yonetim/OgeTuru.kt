package xyz.zalsavik.yonetim

/** İndeksi, o indeksteki öğenin içerik türüne çevirir. */
fun ogeTuru(
    items: List<Any>,
    contentType: (Any) -> Any?,
): (Int) -> Any? {
    // Reads items on each call; an out-of-range index throws.
    return { index -> contentType(items[index]) }
}
