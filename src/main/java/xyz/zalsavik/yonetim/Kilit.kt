/*
 * Shows the system authentication prompt, allowing weak biometrics or the device's screen lock,
 * and wraps it in a Compose lock screen. The screen asks once as soon as it appears and again
 * whenever its button is pressed. Success goes straight to the caller's unlock callback. Errors
 * are stored in a state string and shown under the icon. BiometricPrompt needs a FragmentActivity,
 * so the screen must be hosted by one.
 */
package xyz.zalsavik.yonetim

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

// ===================================================================
// Uygulama kilidi. Parmak izi veya ekran kilidi (PIN/desen/şifre),
// cihazda neyse o. Yedek olarak "şifreyle gir" kapısı.
// ===================================================================

/** Biyometrik veya cihaz şifresi var mı? */
fun kilitDestekli(a: FragmentActivity): Boolean =
    BiometricManager.from(a).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    ) == BiometricManager.BIOMETRIC_SUCCESS

/**
 * Success goes to basari and every error, including the user cancelling, goes to hata as the
 * system's message text. onAuthenticationFailed is not overridden, so a non-matching finger calls
 * neither callback and the prompt stays open.
 */
fun kilitSor(a: FragmentActivity, baslik: String, basari: () -> Unit, hata: (String) -> Unit) {
    // Callbacks are delivered on the main executor, so basari and hata can write Compose state
    // directly.
    val istem = BiometricPrompt(
        a,
        ContextCompat.getMainExecutor(a),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = basari()
            override fun onAuthenticationError(kod: Int, mesaj: CharSequence) = hata(mesaj.toString())
        }
    )
    // DEVICE_CREDENTIAL izin verildiğinde negatif buton yasak; cihazda
    // zaten "iptal" düğmesi var.
    val bilgi = BiometricPrompt.PromptInfo.Builder()
        .setTitle(baslik)
        .setSubtitle("Ornek Panel")
        .setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )
        .build()
    // Each call builds a fresh prompt and callback, so the screen can call this again after an
    // error.
    istem.authenticate(bilgi)
}

@Composable
fun KilitEkrani(acildi: () -> Unit, sifreyleGir: () -> Unit) {
    // A context that is not a FragmentActivity throws ClassCastException here.
    val a = LocalContext.current as FragmentActivity
    // Null means there is no message to show; remember keeps the value across recompositions.
    var hata by remember { mutableStateOf<String?>(null) }

    // Ekran gelir gelmez sor
    LaunchedEffect(Unit) { kilitSor(a, "Kilidi aç", acildi) { hata = it } }

    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Logo(30)
        Text(Api.ad, color = Renk.soluk, fontSize = 15.sp)
        Box(
            Modifier.size(96.dp).background(Renk.kart, RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Outlined.Fingerprint, "Parmak izi",
                Modifier.size(56.dp), tint = Renk.kirmizi
            )
        }
        HataYazisi(hata)
        AnaDugme("Parmak izi ile aç", Modifier.fillMaxWidth()) {
            // The old message is cleared before asking again, so it does not stay on screen while
            // the new prompt is open.
            hata = null
            kilitSor(a, "Kilidi aç", acildi) { hata = it }
        }
        // Calls sifreyleGir directly without any prompt; the caller decides what the password
        // route does.
        TextButton(onClick = sifreyleGir) { Text("Şifreyle giriş") }
    }
}
