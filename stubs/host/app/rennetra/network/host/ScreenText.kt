// Part of the start (the host): tells in words what the player's screen shows, zone by zone.
package app.rennetra.network.host

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView

/**
 * Turns each visible child of the root into lines prefixed by its part name, walking nested
 * groups; the logo line also gives size, top and alpha.
 */
object ScreenText {
    /** Names of the root's children, in the order MainActivity adds them. */
    private val PARTS = listOf("principal", "lateral", "faixa", "logo", "identificação", "pareamento")

    fun lines(root: ViewGroup): List<String> = (0 until root.childCount).flatMap { i ->
        val part = PARTS.getOrElse(i) { "vista $i" }
        val v = root.getChildAt(i)
        val what = if (v.visibility == View.VISIBLE) describe(v) else emptyList()
        when {
            part == "logo" && what.isNotEmpty() -> listOf("$part: ${what.joinToString()} em ${v.width}x${v.height}, topo ${v.top}, alpha ${v.alpha}")
            what.isEmpty() -> emptyList()
            else -> what.map { "$part: $it" }
        }
    }

    private fun describe(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is PlayerView -> listOf("vídeo ${v.player?.currentMediaItem?.uri ?: "(parado)"}")
        v is WebView -> listOf("página ${v.url}")
        v is ImageView -> listOf((v.drawable as? BitmapDrawable)?.bitmap?.let { "imagem ${it.width}x${it.height}" } ?: "imagem (carregando)")
        v is TextView -> if (v.text.isEmpty()) emptyList() else listOf(v.text.lines().filter { it.isNotBlank() }.joinToString(" / ", "\"", "\""))
        v is ViewGroup -> (0 until v.childCount).flatMap { describe(v.getChildAt(it)) }
        else -> emptyList()
    }
}
