/*
 * Holds fixed Compose content blocks typed as ColumnScope extension lambdas, so a caller must
 * invoke them inside a column-based layout such as a card body. They take no parameters, keep no
 * state and each passes its text to Bilgi.
 */
package xyz.zalsavik.yonetim

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Yetki ekranındaki Kart bloklarının sabit içerikleri.
internal val korumaBilgisi: @Composable ColumnScope.() -> Unit = {
    Bilgi("Sun\u0131cu koruma men\u00fcs\u00fcn\u00fc indirir, ayk\u0131r\u0131 de\u011ferde uyarmaz. Baz\u0131 be\u011feniler (y\u0131ld\u0131r\u0131m efekti, \u00fcfleme, ef\u00f6tler) y\u00f6netim yetkisi isteyen komutlard\u0131r: yaln\u0131zca ger\u00e7ekten y\u00f6neticiyseniz kullan\u0131n.")
}
/**
 * Unlike the other blocks, this one places a SemiBold title Text above its Bilgi paragraph.
 */
internal val gizlilikBilgisi: @Composable ColumnScope.() -> Unit = {
    Text("Gizlilik", fontWeight = FontWeight.SemiBold)
    Bilgi("Şifren uygulamada saklanmaz; cihazda yalnızca oturum anahtarı tutulur. Uygulama yalnızca bağlandığın sunucuyla konuşur; reklam veya izleme kütüphanesi içermez. İşlemlerin bağlandığın sunucunun kayıtlarına geçer.")
}
/**
 * Warns that this list sends commands to the server, so only real administrators of that server
 * should use it.
 */
internal val komutListesiBilgisi: @Composable ColumnScope.() -> Unit = {
    Bilgi("Bu liste sunucuya komut gönderir. Her sunucudaki hiyerarşi ve yetki farklı olduğundan, yalnızca o sunucuda gerçekten yönetici iseniz kullanın.")
}
