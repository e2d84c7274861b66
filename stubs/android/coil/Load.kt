// Replacement for coil's ImageView.load: fetches the URL off the main thread, decodes it with
// BitmapFactory and sets the bitmap on the target on the main thread. No cache, no transitions.
package coil

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import coil.request.ImageRequest
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

private val loader = Executors.newCachedThreadPool { r -> Thread(r, "coil").apply { isDaemon = true } }

fun ImageView.load(url: String, builder: ImageRequest.Builder.() -> Unit = {}) {
    val target = ImageRequest.Builder().apply { target(this@load) }.apply(builder).target ?: return
    val main = Handler(Looper.getMainLooper())
    // Só a última imagem pedida para esta view é aplicada.
    target.tag = url
    loader.execute {
        val bmp = runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
        }.onFailure { Log.w("coil", "imagem falhou: $url: ${it.message}") }.getOrNull() ?: return@execute
        main.post { if (target.tag == url) target.setImageBitmap(bmp) }
    }
}
