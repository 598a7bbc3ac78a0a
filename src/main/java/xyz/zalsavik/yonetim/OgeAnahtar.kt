package xyz.zalsavik.yonetim

/** İndeksi, o indeksteki öğeden üretilen anahtara çevirir. */
fun ogeAnahtar(
    items: List<Any>,
    key: (Any) -> Any,
): (Int) -> Any {
    // Reads items on each call; an out-of-range index throws.
    return { index -> key(items[index]) }
}
