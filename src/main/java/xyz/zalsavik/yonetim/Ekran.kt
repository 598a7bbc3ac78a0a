/*
 * Closed set of destinations: Oyuncu carries a name, Gorunum an optional name that defaults to
 * null, and every other case is a singleton object.
 */
package xyz.zalsavik.yonetim

sealed class Ekran {
    data object Giris : Ekran()
    data object Panel : Ekran()
    data object Konsol : Ekran()
    data object Oyuncular : Ekran()
    data class Oyuncu(val ad: String) : Ekran()
    data object Ciftci : Ekran()
    data class Gorunum(val ad: String? = null) : Ekran()
    data object Dosyalar : Ekran()
    data object Sohbet : Ekran()
    data object Yetkiler : Ekran()
    data object OyunaGir : Ekran()
    data object Daha : Ekran()
    data object Hakkinda : Ekran()
}
