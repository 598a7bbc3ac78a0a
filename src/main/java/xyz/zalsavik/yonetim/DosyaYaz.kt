/*
 * Writes the payload bytes to the Uri; the name is unused, and nothing happens if no stream opens.
 */
package xyz.zalsavik.yonetim

import android.content.Context
import android.net.Uri

/** Seçilen konuma içeriği yazar. */
fun dosyaYaz(ctx: Context, uri: Uri, v: Pair<String, ByteArray>) {
    ctx.contentResolver.openOutputStream(uri)?.use { it.write(v.second) }
}
