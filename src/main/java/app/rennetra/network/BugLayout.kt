package app.rennetra.network

import kotlin.math.roundToInt

/**
 * Geometria da logo-bug. Calcula onde o logo flutua dentro da área livre da tela (descontando a
 * coluna lateral e o ticker). Função pura (sem Android) para ser testável.
 */
object BugLayout {
    const val MARGIN = 0.04f       // fração da altura da TELA para afastar do canto
    const val MAX_ASPECT = 3.0f    // teto de largura:altura para banner não dominar
    const val HEIGHT = 0.07f       // altura-alvo do bug, fração da altura da tela
    const val ALPHA = 0.80f

    /**
     * Retângulo (px) do bug no canto superior direito.
     * Se o logo não couber na área livre, retorna o bug com largura e altura zero.
     */
    fun place(
        screenW: Int, screenH: Int,
        sideW: Int = 0, tickerH: Int = 0,
        logoAspect: Float? = null
    ): Bug {
        if (screenW <= 0 || screenH <= 0) return Bug(0, 0, 0, 0)
        val m = (MARGIN * screenH).roundToInt()
        // A missing, NaN, infinite or non-positive aspect falls back to 1. Wider logos are capped
        // at 3:1.
        val ar = (logoAspect?.takeIf { a -> a.isFinite() && a > 0f } ?: 1f).coerceAtMost(MAX_ASPECT)
        // The side width is clamped to the screen, so the free width never goes negative.
        val bgW = (screenW - sideW.coerceIn(0, screenW)).coerceAtLeast(0)
        val bgH = (screenH - tickerH.coerceAtLeast(0)).coerceAtLeast(0)
        val targetH = (HEIGHT * screenH).roundToInt()
        // a altura também é limitada pela largura livre dividida pela proporção do logo
        val h = minOf(minOf(targetH, bgH - 2 * m), ((bgW - 2 * m) / ar).toInt())
        // A zero-size bug still keeps the margin and right offset.
        if (h <= 0) return Bug(0, 0, m, (sideW.coerceIn(0, screenW) + m))
        // Example: on 1920x1080 with no side column or ticker and aspect 2, m=43, targetH=76,
        // h=76, w=152, right=43.
        val w = minOf((h * ar).roundToInt(), bgW - 2 * m)
        val right = sideW.coerceIn(0, screenW) + m
        return Bug(w, h, m, right)
    }

    data class Bug(val width: Int, val height: Int, val top: Int, val right: Int)
}
