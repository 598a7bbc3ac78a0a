package xyz.zalsavik.yonetim

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity

/**
 * This must be a FragmentActivity, because KilitEkrani casts the context to one for
 * BiometricPrompt.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Api.yukle(this)
        setContent { YonetimUygulama() }
    }
}
