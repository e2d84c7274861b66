package app.rennetra.network

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Faixa de notícia RSS contínua sobre a mídia: o feed inteiro vai
 *  numa linha só rolando da direita pra esquerda, velocidade
 *  constante em px/s (medida real do texto). Recarrega o feed a
 *  cada 10 min; texto igual não reinicia a rolagem. */
class Ticker(ctx: Context, private val scope: CoroutineScope, private val api: Api) {

    private val density = ctx.resources.displayMetrics.density
    val view = FrameLayout(ctx).apply {
        visibility = View.GONE
        clipChildren = true // o texto é mais largo que a faixa
        // 0xE6 is 230/255 alpha, about 90% opacity.
        setBackgroundColor(0xE6_101010.toInt()) // 90% de opacidade
    }
    private val text = TextView(ctx).apply {
        setTextColor(Color.WHITE)
        textSize = 22f
        typeface = Typeface.DEFAULT_BOLD
        maxLines = 1; setSingleLine(true); gravity = Gravity.CENTER_VERTICAL
        setHorizontallyScrolling(true) // sem quebra de palavra
    }
    private var shown = ""
    private var anim: ValueAnimator? = null
    private var job: Job? = null
    private var rss = ""

    init { view.addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)) }

    /** Cor do fundo (#RRGGBB) com a mesma transparência fixa (90%). */
    fun setColor(hex: String) {
        val c = runCatching { Color.parseColor(hex) }.getOrNull()
        // Only the parsed RGB is kept, with the alpha forced to 0xE6, so "#FF0000" becomes
        // 0xE6FF0000. Invalid input gets the default dark background.
        view.setBackgroundColor(if (c != null) (0xE6_000000.toInt() or (c and 0x00FFFFFF)) else 0xE6_101010.toInt())
    }

    fun show(rss: String) {
        // Same feed with the loop alive keeps the current scroll position. A finished or cancelled
        // job falls through and restarts.
        if (rss == this.rss && job?.isActive == true) return // já rodando com o mesmo feed: não reinicia
        // stop() resets this.rss, so it must run before the new feed is stored.
        stop()
        this.rss = rss
        if (rss.isEmpty()) return
        job = scope.launch {
            while (isActive) {
                val titles = try {
                    rssTitles(api.fetch(rss))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("rennetra", "faixa falhou: $rss: ${e.message}")
                    emptyList()
                }
                // Feed que fica indisponível some da faixa.
                if (titles.isEmpty()) hide() else roll(titles.joinToString("     •     "))
                // The wait also follows failed fetches, so a feed that is down is retried every 10
                // minutes.
                delay(10 * 60_000L)
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
        rss = ""
        hide()
    }

    private fun hide() {
        anim?.cancel(); anim = null; shown = ""
        view.visibility = View.GONE
    }

    /** Rola o texto da borda direita até sair pela esquerda,
     *  repetindo sem fim; texto igual ao já mostrado não reinicia. */
    private fun roll(t: String) {
        // If the text is unchanged and an animation exists, the animation keeps running from where
        // it is.
        if (t == shown && anim != null) return
        shown = t
        view.visibility = View.VISIBLE
        text.text = t
        val span = (text.paint.measureText(t) + 64 * density).toInt() // largura reservada por repetição
        text.layoutParams = text.layoutParams.apply { width = span }
        // Posting waits for layout so that view.width is measured. The clamp keeps the start
        // position and duration positive.
        view.post {
            anim?.cancel()
            val W = view.width.toFloat().coerceAtLeast(1f)
            val pxs = 110f * density // velocidade em px/s
            anim = ValueAnimator.ofFloat(W, -span.toFloat()).apply {
                // The duration follows distance over speed. For W=1920, span=3000 and density 1:
                // 4920/110 ≈ 44.7 s, or 44727 ms.
                duration = (((W + span) / pxs) * 1000).toLong()
                interpolator = LinearInterpolator()
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { text.translationX = it.animatedValue as Float }
            }.also { it.start() }
        }
    }
}
