package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Yedekler klasörünü aç */
internal suspend fun dosyalarEkraniYedekleriGoster(
    yol: MutableState<String>, ogeler: MutableState<List<JSONObject>>,
    secili: MutableState<JSONObject?>, hata: MutableState<String?>
) = dosyalarEkraniYukle(yol, ogeler, secili, hata, "/yedekler-uygulama")
