/*
 * Renders the login screen and drives a two-stage sign-in against the server. On entry, a one-time
 * ping fills the status line and can block login when the server reports an invalid licence. The
 * first stage posts the username and password to giris. If the reply asks for verification, the
 * returned challenge is kept and the form switches to a six-digit code field, whose value is
 * posted with the challenge to giris-dogrula. A reply from either stage that does not throw goes
 * to tamamla, together with the shared fingerprint-checkbox state and the girdi callback.
 */
package xyz.zalsavik.yonetim

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Raw string shown as-is inside KosullarPenceresi; its line breaks are kept because triple-quoted
 * strings are not escaped or trimmed.
 */
const val KULLANIM_KOSULLARI = """Sunucu Paneli, Minecraft sunucularının yöneticileri ve oyuncuları için bir yönetim aracıdır. Mojang veya Microsoft ile bir bağlantısı yoktur.

1. Hesap: Giriş, bağlandığın sunucudaki oyun hesabınla yapılır. Şifren uygulamada saklanmaz; cihazda yalnızca oturum anahtarı tutulur. Hesabının güvenliğinden sen sorumlusun.

2. Yetkiler: Uygulamada neleri görebileceğini ve yapabileceğini, bağlandığın sunucunun yöneticisi belirler. Sunucu yönetimi, cezalar ve kurallar o sunucunun sorumluluğundadır.

3. Kayıtlar: Giriş ve yönetim işlemleri (komut, ceza, rütbe, dosya, satış vb.) sunucunun kayıtlarına kullanıcı adınla geçer.

4. Oyuna gir: Bu özellik karakterini sunucuda bekletir; sohbet, komut veya hareket edemez. Sunucu kurallarına aykırı kullanım ceza sebebidir.

5. Kötüye kullanım: Uygulamayı başkalarının hesaplarına erişmek, sunuculara zarar vermek veya hile amacıyla kullanmak yasaktır.

6. Sorumluluk: Uygulama "olduğu gibi" sunulur; sunucu kesintileri ve veri kayıplarından doğan zararlardan sorumluluk kabul edilmez.

7. Değişiklik: Koşullar güncellenebilir; güncel hali uygulama içinde yer alır.

© 2026 Sunucu Paneli · Tüm hakları saklıdır. İletişim: noreply@panel.example"""

/**
 * Shared colour set for every outlined text field on this screen. Focused fields get the red
 * border and cursor, while unfocused ones fall back to the line colour.
 */
@Composable
fun alanRenkleri(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Renk.yazi, unfocusedTextColor = Renk.yazi,
    focusedContainerColor = Renk.kart, unfocusedContainerColor = Renk.kart,
    cursorColor = Renk.kirmizi,
    focusedBorderColor = Renk.kirmizi, unfocusedBorderColor = Renk.cizgi,
    focusedLabelColor = Renk.acik, unfocusedLabelColor = Renk.soluk,
)

@Composable
fun GirisEkrani(girdi: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The username field is pre-filled from Api.ad, so a returning user only needs to type the
    // password.
    var kullanici by remember { mutableStateOf(Api.ad) }
    var sifre by remember { mutableStateOf("") }
    var dogrulamaBilgisi by remember { mutableStateOf<String?>(null) }   // challenge (2FA aşaması)
    var kod by remember { mutableStateOf("") }
    var yukleniyor by remember { mutableStateOf(false) }
    var hataMesaji by remember { mutableStateOf<String?>(null) }
    // Starts from whatever Api.kosullar reports for this context. Ticking or unticking the box
    // below only changes this local state.
    var kosullarOnaylandi by remember { mutableStateOf(Api.kosullar(context)) }
    var kosullarGoster by remember { mutableStateOf(false) }
    var sunucuBilgi by remember { mutableStateOf<String?>(null) }
    var lisansHata by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the ping runs once when the screen enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        try {
            val o = Api.get("ping") as JSONObject
            // A missing lisans key counts as valid. For example, {"sunucu":"A"} shows "Sunucu: A",
            // while {"lisans":false,"sunucu":"A","lisans_hata":"x"} shows "A · lisans geçersiz:
            // x". Any non-null lisansHata, even an empty one from optString, disables the login
            // button and colours the status line as danger.
            if (o.optBoolean("lisans", true)) sunucuBilgi = "Sunucu: ${o.optString("sunucu")}"
            else { lisansHata = o.optString("lisans_hata"); sunucuBilgi = "${o.optString("sunucu")} · lisans geçersiz: $lisansHata" }
        } catch (e: ApiHata) { sunucuBilgi = "Sunucuya bağlanılamadı" }
    }

    // Requires the hosting context to be a FragmentActivity; the cast throws for any other
    // context.
    val activity = context as FragmentActivity
    // Checked once for the lifetime of this composition, so a device that becomes eligible later
    // is not noticed until the screen is rebuilt.
    val parmakIziDestekli = remember { kilitDestekli(activity) }
    // The box starts ticked whenever the device supports the lock. The state object itself, not
    // just its value, is handed to tamam, and the delegate below reads and writes the same object,
    // so the checkbox and tamam share one value.
    val parmakIziDurumu = remember { mutableStateOf(parmakIziDestekli) }
    var parmakIzi by parmakIziDurumu

    // Runs only after the server has accepted the login (see tamam in GirisIslemi.kt).
    fun tamamla(o: JSONObject) = tamam(context, parmakIziDestekli, girdi, parmakIziDurumu, o)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .background(Renk.kirmizi, RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "SP",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Logo(30)
            Text("Yönetici ve Oyuncu Paneli", color = Renk.soluk, fontSize = 15.sp)
            Text(
                sunucuBilgi ?: "Sunucuya bağlanılıyor…",
                color = if (lisansHata != null) Renk.tehlike else Renk.acik,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(8.dp))

        // 1. aşama: kullanıcı + şifre ; 2. aşama: Discord'a gelen 6 haneli kod
        if (dogrulamaBilgisi == null) {
            OutlinedTextField(
                value = kullanici, onValueChange = { kullanici = it.trimStart() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Kullanıcı adı") }, singleLine = true,
                shape = RoundedCornerShape(14.dp), colors = alanRenkleri(),
            )
            OutlinedTextField(
                value = sifre, onValueChange = { sifre = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Şifre (oyundaki hesabın)") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(14.dp), colors = alanRenkleri(),
            )
        } else {
            Kart {
                Text(
                    "2. adım: Discord'a gelen 6 haneli kod",
                    color = Renk.acik,
                    fontSize = 14.sp,
                )
                OutlinedTextField(
                    value = kod, onValueChange = { v -> kod = v.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = LocalTextStyle.current.copy(
                        fontSize = 26.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = 8.sp, textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp), colors = alanRenkleri(),
                )
                Bilgi("Kod Discord hesabına DM olarak gönderildi. 5 dakika geçerli.")
            }
        }

        // The remember-device option is shown only when the lock is supported; otherwise the
        // shared state stays false.
        if (parmakIziDestekli) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = parmakIzi, onCheckedChange = { parmakIzi = it },
                    colors = CheckboxDefaults.colors(checkedColor = Renk.kirmizi, uncheckedColor = Renk.soluk),
                )
                Text("Bu cihazı hatırla, parmak izi ile aç", color = Renk.acik, fontSize = 14.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = kosullarOnaylandi, onCheckedChange = { kosullarOnaylandi = it },
                colors = CheckboxDefaults.colors(checkedColor = Renk.kirmizi, uncheckedColor = Renk.soluk),
            )
            Text("Kullanım koşullarını", color = Renk.acik, fontSize = 14.sp)
            TextButton(onClick = { kosullarGoster = true }, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                Text("Oku", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }

        HataYazisi(hataMesaji)

        // The label follows the stage: the loading text wins, then "Giriş yap" before a challenge
        // exists and "Kodu onayla" after.
        AnaDugme(
            metin = when {
                yukleniyor -> "Bekleyin…"
                dogrulamaBilgisi == null -> "Giriş yap"
                else -> "Kodu onayla"
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !yukleniyor && kosullarOnaylandi && lisansHata == null &&
                (if (dogrulamaBilgisi == null) kullanici.length >= 3 && sifre.isNotEmpty()
                 else kod.length == 6),
            tikla = {
                hataMesaji = null
                yukleniyor = true
                scope.launch {
                    try {
                        // The stage is read when the coroutine runs, so it matches the fields the
                        // user just submitted.
                        if (dogrulamaBilgisi == null) {
                            val o = Api.post(
                                "giris",
                                JSONObject().put("kullanici", kullanici.trimEnd()).put("sifre", sifre),
                            )
                            // A truthy dogrulama flag means the password was accepted but a code
                            // is still needed. Storing the challenge re-renders the form as stage
                            // 2 instead of finishing the login.
                            if (o.optBoolean("dogrulama")) {
                                dogrulamaBilgisi = o.getString("challenge")   // 2. aşama: kod iste
                            } else {
                                tamamla(o)
                            }
                        } else {
                            // The challenge from stage 1 must be sent back with the code; without
                            // it the server cannot match this code to the earlier password check.
                            val o = Api.post(
                                "giris-dogrula",
                                JSONObject().put("challenge", dogrulamaBilgisi).put("kod", kod),
                            )
                            tamamla(o)
                        }
                    } catch (e: ApiHata) {
                        // Only ApiHata is caught here, and its message is shown through
                        // HataYazisi. The finally block re-enables the button whether the request
                        // succeeded or failed.
                        hataMesaji = e.message
                    } finally {
                        yukleniyor = false
                    }
                }
            },
        )

        if (dogrulamaBilgisi != null) {
            // Going back to stage 1 drops the challenge and clears the typed code. The username
            // and password stay in their fields.
            TextButton(onClick = { dogrulamaBilgisi = null; kod = "" }, modifier = Modifier.fillMaxWidth()) {
                Text("Farklı hesapla gir", color = Renk.acik, fontSize = 13.sp)
            }
        }

        Bilgi("Giriş oyundaki hesabınla yapılır; şifren uygulamada saklanmaz. Her işlem sunucu kayıtlarına geçer.")
        AltBilgi()
    }

    // The dialog sits outside the scrolling column and stays open while kosullarGoster is true.
    // Both the Kapat button and an outside dismiss clear that flag.
    if (kosullarGoster) KosullarPenceresi { kosullarGoster = false }
}

/**
 * Shows the terms text in a dialog. The fixed 420 dp height with its own scroll keeps the long
 * text from pushing the Kapat button off screen.
 */
@Composable
fun KosullarPenceresi(kapat: () -> Unit) {
    AlertDialog(
        onDismissRequest = kapat,
        confirmButton = {
            TextButton(onClick = kapat) { Text("Kapat", color = Renk.kirmizi, fontWeight = FontWeight.Bold) }
        },
        title = { Text("Kullanım koşulları", color = Renk.yazi, fontWeight = FontWeight.Bold) },
        text = {
            Text(
                KULLANIM_KOSULLARI,
                color = Renk.acik,
                fontSize = 13.sp,
                modifier = Modifier
                    .height(420.dp)
                    .verticalScroll(rememberScrollState()),
            )
        },
        containerColor = Renk.kart,
    )
}
