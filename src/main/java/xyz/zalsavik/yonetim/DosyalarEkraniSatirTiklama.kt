package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Dosya/klasör satırına dokununca */
internal fun dosyalarEkraniSatirTiklama(
    k: Boolean, scope: CoroutineScope, o: JSONObject, yol: MutableState<String>,
    ogeler: MutableState<List<JSONObject>>, secili: MutableState<JSONObject?>,
    hata: MutableState<String?>
): () -> Unit = {
    if (k) scope.launch { dosyalarEkraniAltaGit(o, yol, ogeler, secili, hata) }
    else secili.value = if (secili.value == o) null else o
}
