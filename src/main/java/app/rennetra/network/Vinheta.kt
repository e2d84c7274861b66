package app.rennetra.network

/**
 * Decide se a vinheta do plantão deve tocar agora.
 *
 * Toca só quando o OnAir vem de PLANTAO, a marca tem vinheta configurada e o kind não é
 * 'extend'. Play-once: a chave (playlist, since) identifica o plantão; se já foi tocada
 * (igual a `playedKey`) não repete.
 */
object Vinheta {

    /** Janela de frescor: plantão com `since` mais antigo que isto (10 min) não toca a vinheta. */
    const val FRESH_MS = 600_000L

    /** Devolve a chave a tocar, ou null = não tocar agora (não é plantão, sem vinheta, extend,
     *  sem marca de início, já tocada ou fora da janela de frescor). */
    fun due(
        p: Program,
        onAir: OnAir,
        playedKey: String?,
        nowMs: Long,
    ): String? {
        if (onAir.source != Source.PLANTAO || p.plantaoKind == "extend") return null
        p.brand.vinheta ?: return null                // não configurada
        val since = p.plantaoSinceMs ?: return null   // play-once impossível sem marca
        // Since is part of the key, so a new plantão on the same playlist plays again.
        val key = "${p.plantaoPlaylistId}@$since"
        if (key == playedKey) return null             // já tocada
        // só dentro da janela de frescor
        if (nowMs - since > FRESH_MS) return null
        // An age of exactly 600 000 ms still plays. Only an older one is skipped.
        return key
    }
}
