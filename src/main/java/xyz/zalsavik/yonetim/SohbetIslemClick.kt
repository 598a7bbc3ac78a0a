package xyz.zalsavik.yonetim

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Ceza izni varsa ve oyuncu mobilden değilse işlem için oyuncunun adı seçilir.
internal class SohbetIslemClick(private val m: JSONObject, private val islem: MutableState<String?>) : (() -> Unit) {
    /**
     * islem stays unchanged unless both checks pass.
     */
    override fun invoke() {
        if (!Api.izin("ceza")) return
        // Exact, case-sensitive match, so a missing plat field never blocks selection.
        if (m.optString("plat") == "Mobil") return
        islem.value = m.optString("ad")
    }
}
