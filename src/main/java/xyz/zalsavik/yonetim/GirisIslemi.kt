package xyz.zalsavik.yonetim

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// First step sends name and password; if the server asks for a code, the ticket is kept
// and the next call sends ticket and code instead.
internal suspend fun girisIslemi(
    bilet: MutableState<String?>,
    ad: MutableState<String>,
    sifre: MutableState<String>,
    ctx: Context,
    destekli: Boolean,
    girdi: () -> Unit,
    parmak: MutableState<Boolean>,
    kod: MutableState<String>,
    hata: MutableState<String?>,
    bekle: MutableState<Boolean>
) {
    try {
        if (bilet.value == null) {
            val j = JSONObject().put("ad", ad.value).put("sifre", sifre.value).toString()
            val yanit = Api.post("giris", j.toByteArray(Charsets.UTF_8))
            if (yanit.optBoolean("kod_gerekli")) {
                bilet.value = yanit.getString("bilet")
                // Stops without finishing; the next call takes the code branch, and finally still
                // clears bekle.
                return
            }
            tamam(ctx, destekli, girdi, parmak, yanit)
        } else {
            val j = JSONObject().put("bilet", bilet.value).put("kod", kod.value).toString()
            val yanit = Api.post("giris/kod", j.toByteArray(Charsets.UTF_8))
            tamam(ctx, destekli, girdi, parmak, yanit)
        }
    } catch (e: ApiHata) {
        // Only ApiHata reaches the user; any other exception propagates after bekle is cleared.
        hata.value = e.message
    } finally {
        // Runs on success, code request and error alike, so waiting never stays on.
        bekle.value = false
    }
}

/**
 * Sunucunun verdiği oturumu saklar, koşulları ve parmak izi tercihini kaydeder, sonra içeri girer.
 * The token and name are stored before yetkiIsle and girdi() runs last, so the next screen sees a
 * complete session. Acceptance of the terms is saved here, not when the box is ticked.
 */
internal fun tamam(ctx: Context, destekli: Boolean, girdi: () -> Unit, parmak: MutableState<Boolean>, yanit: JSONObject) {
    Api.token = yanit.getString("token")
    Api.ad = yanit.getString("ad")
    Api.yetkiIsle(yanit, ctx)
    Api.kosullarKabul(ctx)
    // The fingerprint preference is saved as off when the device has no support, even if the box
    // state says otherwise.
    Api.parmakIziAyarla(ctx, parmak.value && destekli)
    girdi()
}
