package app.rennetra.network

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.load
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.CancellationException

/** Uma zona do layout: PlayerView (vídeo/ao vivo), ImageView (imagem) ou WebView (página/YouTube). */
class Zone(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val name: String,
    private val muted: Boolean = false,
) {
    private val tag = "rennetra"
    val view = FrameLayout(ctx).apply { setBackgroundColor(Color.BLACK) }
    private val image = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
    private val video = PlayerView(ctx).apply {
        useController = false
        visibility = View.GONE
        keepContentOnPlayerReset = true
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setShutterBackgroundColor(Color.BLACK)
    }
    // WebView para páginas web e para o embed do YouTube; a página fala com o app pela ponte JS "Rennetra".
    private val web = WebView(ctx).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets the embed start playing without a touch.
        settings.mediaPlaybackRequiresUserGesture = false
        setBackgroundColor(Color.BLACK)
        webViewClient = WebViewClient()
        webChromeClient = WebChromeClient()
        visibility = View.GONE
        addJavascriptInterface(object {
            @JavascriptInterface
            fun event(e: String) {
                // Called on the WebView's JavaScript bridge thread. trySend on a conflated channel
                // never suspends, and a newer event replaces an unread one.
                ytEvents.trySend(e)
            }
        }, "Rennetra")
    }
    // Eventos da API do YouTube (ready/playing/erro) chegam via JavascriptInterface (trySend);
    // cada tentativa limpa o canal antes de carregar e pega só o sinal novo.
    private val ytEvents: Channel<String> = Channel(Channel.CONFLATED)
    private val notice = TextView(ctx).apply {
        setTextColor(Color.WHITE); textSize = 16f; setPadding(28, 14, 28, 14)
        visibility = View.GONE
        background = GradientDrawable().apply { setColor(0xB3000000.toInt()); cornerRadius = 24f }
    }

    private var exo: ExoPlayer? = null
    private var job: Job? = null
    var playing: Attraction? = null
        private set

    init {
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        listOf(image, video, web).forEach { view.addView(it, lp) }
        view.addView(notice, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START
        ).apply { setMargins(32, 32, 32, 32) })
    }

    fun play(a: Attraction?) {
        // Asking again for an equal attraction that is still running does not restart it.
        if (a == playing && job?.isActive == true) return
        // stop() clears playing, so playing is assigned only afterwards.
        stop()
        playing = a
        // A null attraction, or one with no item of a known kind, leaves the zone stopped and black.
        if (a == null || a.items.none { it.kind in KINDS }) return
        job = scope.launch {
            val solo = a.items.size == 1
            while (isActive) {
                for (item in a.items) {
                    try {
                        playItem(item, solo)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w(tag, "[$name] item falhou: ${item.url}: ${e.message}")
                        delay(2000) // evita loop apertado quando o item falha rápido
                    }
                }
            }
        }
    }

    /** Toca UMA vez um item e esconde a zona ao terminar. */
    suspend fun playOnce(item: Item) {
        stop()
        // Runs on completion, failure and cancellation alike, so the zone is always hidden
        // afterwards.
        try { playItem(item, solo = false) } finally { showOnly(null) }
    }

    fun stop() {
        job?.cancel(); job = null; playing = null
        exo?.stop(); showOnly(null); hideNotice()
        // Blanking the page stops its audio and scripts. It is skipped when there is no page or it
        // is already blank.
        if (web.url != null && web.url != "about:blank") web.loadUrl("about:blank")
    }

    /**
     * After this the WebView is destroyed and this Zone must not be played again.
     */
    fun release() { stop(); exo?.release(); exo = null; web.destroy() }

    private suspend fun playItem(item: Item, solo: Boolean) = when (item.kind) {
        "image" -> {
            showOnly(image)
            image.load(item.url) { target(image); crossfade(true) }
            // Loading runs in the background, so the time counts from when the image view is
            // shown. durationS 0 still shows 1 s.
            delay(item.durationS.coerceAtLeast(1) * 1000L)
        }
        "video" -> playVideo(item)
        "live" -> {
            // A solo item or durationS <= 0 plays for as long as the zone lives. For example,
            // durationS 30 gives 30000 ms.
            val dur = if (!solo && item.durationS > 0) item.durationS * 1000L else Long.MAX_VALUE
            val ytId = youtubeId(item.url)
            // playYoutube and playHls never return normally. Only this timeout or cancellation
            // ends a live item, and their finally blocks then stop playback.
            withTimeoutOrNull(dur) { if (ytId != null) playYoutube(ytId) else playHls(item.url) }
        }
        "web" -> playWeb(item, solo)
        else -> Unit // kind desconhecido: ignora
    }

    /** Página web (HTML/scorebug). Sozinha mantém a página aberta; refresh_s recarrega p/ ler a fonte nova. */
    private suspend fun playWeb(item: Item, solo: Boolean) {
        showOnly(web)
        if (!solo || web.url != item.url) web.loadUrl(item.url) // reusa a página em loop solo
        // durationS below 5 becomes 5 s, so durationS 0 gives 5000 ms.
        val durMs = item.durationS.coerceAtLeast(5) * 1000L
        val deadline = System.currentTimeMillis() + durMs
        while (System.currentTimeMillis() < deadline) {
            // Example: durationS 30 and refreshS 10 sleep 10 s three times and reload at 10 s and
            // 20 s but not at 30 s. With refreshS 0 it is one sleep for the whole span. The
            // minimum of 1 ms covers the clock passing the deadline between reads.
            val chunk = minOf(if (item.refreshS > 0) item.refreshS * 1000L else (deadline - System.currentTimeMillis()),
                deadline - System.currentTimeMillis()).coerceAtLeast(1)
            delay(chunk)
            if (item.refreshS > 0 && System.currentTimeMillis() < deadline) web.reload()
        }
    }

    /**
     * One player is created lazily and reused by every video and live item of this zone.
     */
    private fun player(): ExoPlayer = exo ?: ExoPlayer.Builder(ctx).build().also {
        exo = it; video.player = it
        if (muted) it.volume = 0f // zona muda: áudio nunca sai por ela
    }

    /** Vídeo: encerra no fim (STATE_ENDED) ou ao esgotar durationS; durationS=0 → até o fim (máx. 4 h). */
    private suspend fun playVideo(item: Item) {
        showOnly(video)
        val exo = player()
        val playback = CompletableDeferred<Unit>()
        val listener = object : Player.Listener {
            // Only the first outcome counts; later complete calls have no effect.
            override fun onPlaybackStateChanged(s: Int) { if (s == Player.STATE_ENDED) playback.complete(Unit) }
            override fun onPlayerError(e: PlaybackException) { playback.completeExceptionally(e) }
        }
        exo.addListener(listener)
        try {
            // Without this, a repeat mode left set would keep STATE_ENDED from ever arriving.
            exo.repeatMode = Player.REPEAT_MODE_OFF
            exo.setMediaItem(MediaItem.fromUri(item.url)); exo.prepare(); exo.play()
            // 4 h = 14,400,000 ms.
            val ms = if (item.durationS > 0) item.durationS * 1000L else 4 * 60 * 60 * 1000L
            // The end of the video and the timeout both just return. A player error is rethrown by
            // await and handled by the retry in play.
            withTimeoutOrNull(ms) { playback.await() }
        } finally {
            // Runs on cancellation too, so audio stops and the shared player holds no stale
            // listener.
            exo.removeListener(listener); exo.stop()
        }
    }

    /** Ao vivo: looping via repeat_mode; reconexão automática com backoff. */
    private suspend fun playHls(url: String): Nothing {
        showOnly(video)
        val exo = player()
        val backoff = Backoff(2_000, 30_000)
        try {
            exo.repeatMode = Player.REPEAT_MODE_ONE
            while (true) { // 1 iteração = 1 conexão; queda (BehindLive / erro) → reconecta
                // A new deferred is made per connection because a completed one cannot signal
                // again.
                val dropped = CompletableDeferred<PlaybackException>()
                val listener = object : Player.Listener {
                    override fun onPlayerError(e: PlaybackException) { dropped.complete(e) }
                    override fun onIsPlayingChanged(p: Boolean) {
                        // The backoff resets only once the stream actually plays, so repeated
                        // failures keep lengthening the delay.
                        if (p) { hideNotice(); backoff.reset() }
                    }
                }
                exo.addListener(listener)
                try {
                    exo.setMediaItem(MediaItem.fromUri(url)); exo.prepare(); exo.play()
                    val err = dropped.await()
                    Log.w(tag, "[$name] live caiu (${err.errorCodeName}): $url")
                    // Falling behind the live window reconnects immediately, with no notice and no
                    // backoff.
                    if (err.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) continue // reconecta já
                    showNotice("Sem sinal do ao vivo. Reconectando…")
                    delay(backoff.next())
                } finally {
                    exo.removeListener(listener) // sempre — evita listener vazando a cada reconexão
                }
            }
        } finally {
            exo.repeatMode = Player.REPEAT_MODE_OFF; exo.stop(); hideNotice()
        }
    }

    /**
     * Ao vivo do YouTube: embed via WebView, acompanhado pelos eventos da API JS.
     * - erro do player, ou "ready" sem nenhum outro sinal por 45 s → recarrega com backoff.
     * - nenhum evento (nem "ready") em 45 s → não recarrega: passa a esperar sem timeout.
     */
    private suspend fun playYoutube(id: String): Nothing {
        showOnly(web)
        val backoff = Backoff(5_000, 60_000)
        try {
            while (true) { // 1 iteração = 1 carregamento; queda → reconecta
                // The conflated channel keeps only the latest event. Draining it stops an old
                // "playing" or "error" from the previous load from being read as the new page's
                // signal.
                while (ytEvents.tryReceive().isSuccess) { /* descarta eventos velhos */ }
                // This base URL must match the origin parameter in youtubePage.
                web.loadDataWithBaseURL("https://${BuildConfig.STUDIO_HOST}/", youtubePage(id), "text/html", "utf-8", null)
                var seenPlaying = false // já viu "playing" (ou desistiu do timeout): espera sem limite
                var ytReady = false         // o player da API carregou ("ready")
                loop@ while (true) {
                    // 45 s por sinal até o primeiro "playing"; depois, sem limite.
                    val t = withTimeoutOrNull(if (seenPlaying) Long.MAX_VALUE else 45_000) { ytEvents.receive() }
                    when {
                        t == "playing" -> { hideNotice(); backoff.reset(); seenPlaying = true }
                        t == "ready" -> ytReady = true
                        t != null && !t.startsWith("error") -> continue@loop  // eventos neutros: segue
                        // With no event at all, not even "ready", the page never reports anything.
                        // Reloading would not help, so the wait becomes unlimited.
                        t == null && !ytReady -> { seenPlaying = true; continue@loop } // sem sinal ainda → segue esperando
                        else -> break@loop   // erro, ou "ready" sem sinal por 45 s → recarrega
                    }
                }
                Log.w(tag, "[$name] youtube sem sinal: $id")
                showNotice("Sem sinal do ao vivo. Reconectando…")
                delay(backoff.next())
            }
        } finally {
            hideNotice()
            web.loadUrl("about:blank") // para o áudio do embed
        }
    }

    /** HTML da página de embed do YouTube; os eventos da API vão para a ponte Rennetra. */
    private fun youtubePage(id: String) = """
        <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
        <style>html,body{margin:0;height:100%;background:#000;overflow:hidden}iframe{position:absolute;inset:0;width:100%;height:100%;border:0}</style>
        </head><body>
        <iframe id="yt" src="${youtubeEmbed(id)}&controls=0&rel=0&enablejsapi=1&origin=https://${BuildConfig.STUDIO_HOST}"
          allow="autoplay; encrypted-media; picture-in-picture" referrerpolicy="strict-origin-when-cross-origin" allowfullscreen></iframe>
        <script>
          function send(e){ try { Rennetra.event(e) } catch(_) {} }
          function onYouTubeIframeAPIReady(){
            new YT.Player('yt', { events: {
              onReady: function(ev){ send('ready'); ev.target.mute(); ev.target.playVideo(); },
              onStateChange: function(ev){ if (ev.data === 1) send('playing'); if (ev.data === 0) { ev.target.seekTo(0); ev.target.playVideo(); } },
              onError: function(ev){ send('error:' + ev.data); }
            }});
          }
        </script>
        <script src="https://www.youtube.com/iframe_api"></script>
        </body></html>
    """.trimIndent()

    /**
     * Compared by identity. Passing null hides all three views.
     */
    private fun showOnly(v: View?) { listOf(image, video, web).forEach { it.visibility = if (it === v) View.VISIBLE else View.GONE } }
    /**
     * Posted so it runs on the UI thread even when called from player callbacks or coroutines.
     */
    private fun showNotice(t: String) { notice.post { notice.text = t; notice.visibility = View.VISIBLE } }
    private fun hideNotice() { notice.post { notice.visibility = View.GONE } }
}
