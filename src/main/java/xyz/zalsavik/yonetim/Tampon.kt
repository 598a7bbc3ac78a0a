/*
 * Keeps console and chat records in process-wide snapshot lists, so they survive screen changes
 * and recomposition.
 */
package xyz.zalsavik.yonetim

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

// Konsol ve sohbet kayıtları, ekranlardan bağımsız tutulur
object Tampon {
    val konsol = mutableStateListOf<JSONObject>()
    val sohbet = mutableStateListOf<JSONObject>()
    var konsolSon = 0L
    var sohbetSon = 0L
}
