package xyz.zalsavik.yonetim

import android.content.Context
import android.net.Uri

/** Uri üzerinden dosya baytlarını okur. */
internal fun dosyaVerisiOku(ctx: Context, uri: Uri): ByteArray? =
    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
