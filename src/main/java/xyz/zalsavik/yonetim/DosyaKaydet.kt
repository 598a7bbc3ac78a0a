/*
 * Writes a named byte payload to a chosen Uri on the IO dispatcher, then reports the name as
 * downloaded.
 */
package xyz.zalsavik.yonetim

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Seçilen konuma dosyayı yazar ve durumu günceller. */
suspend fun dosyaKaydet(
    ctx: Context,
    uri: Uri,
    v: Pair<String, ByteArray>,
    durum: MutableState<String?>,
) {
    withContext(Dispatchers.IO) { dosyaYaz(ctx, uri, v) }
    // Runs only after the IO block returns, back on the caller's context.
    durum.value = "${v.first} indirildi."
}
