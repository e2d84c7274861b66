package app.rennetra.network

import java.security.MessageDigest
import java.time.LocalTime

/**
 * Política pura de atualização/exibição. SEM I/O nem Android: toda a
 * decisão é aritmética sobre entradas.
 *
 * Duas interações independentes estão aqui:
 *  1) [decide]      — gate da rota `version` (rollout por porcentagem).
 *  2) [inWindow]/[mayInstall] — janela diária p/ INSTALAR o pendente.
 */
object UpdatePolicy {

    /** Defaults quando a rota `version` não define. */
    const val DEFAULT_INTERVAL_S = 3600   // 1 h
    const val MIN_INTERVAL_S = 60         // piso do intervalo
    val DEFAULT_WINDOW_START: LocalTime = LocalTime.of(3, 0)
    val DEFAULT_WINDOW_END: LocalTime = LocalTime.of(5, 0)

    /**
     * Gate da rota `version` — devolve se o APK publicado PODE ser atualizado nesta tela:
     *  1. `versionCode <= current`             → [UpdateDecision.NONE]   (já em dia).
     *  2. `current < minVersionCode` (DEFASADO)→ [UpdateDecision.UPDATE] (IGNORA o %, o rollout
     *     é só p/ NOVIDADE — quem está atrás do mínimo não deve ficar preso).
     *  3. senão (`min <= current < publicado`) → [UpdateDecision.UPDATE] se
     *     `bucket(screenKey) < rolloutPercent`, senão [UpdateDecision.NOT_IN_ROLLOUT].
     *     Aqui `%=0` estaciona QUEM AINDA É >= min e `%=100` libera todos.
     *     { force=true força UPDATE sempre que há versão mais nova. }
     */
    fun decide(
        m: UpdateManifest,
        currentCode: Int,
        screenKey: String,
        force: Boolean = false,
    ): UpdateDecision {
        if (m.versionCode <= currentCode) return UpdateDecision.NONE
        // Checked after the NONE test, so force never yields UPDATE for an equal or older
        // published version.
        if (force) return UpdateDecision.UPDATE
        // Being behind the minimum skips the percentage, so even rolloutPercent 0 still updates
        // these screens.
        if (currentCode < m.minVersionCode) return UpdateDecision.UPDATE
        // Bucket is 0..99, so rolloutPercent 0 admits no screen, 100 admits every screen, and 25
        // admits buckets 0..24.
        return if (bucket(screenKey) < m.rolloutPercent) UpdateDecision.UPDATE
        else UpdateDecision.NOT_IN_ROLLOUT
    }

    /**
     * Bucket estável 0‥99 do `screenKey` (= hash):
     *  - SHA-256 dos bytes UTF-8, lê o desembrulhado dos 4 primeiros bytes como `Int` sem
     *    sinal (`uint32`), `% 100`.
     *  - Determinístico e independente de plataforma: o MESMO `screenKey` cai no MESMO bucket
     *    em qualquer dispositivo/JVM — é o que torna o rollout por porcentagem coerente.
     */
    fun bucket(screenKey: String): Int {
        // UTF-8 is fixed so the bytes, and thus the bucket, do not depend on the platform default
        // charset.
        val digest = MessageDigest.getInstance("SHA-256").digest(screenKey.toByteArray(Charsets.UTF_8))
        // 4 primeiros bytes como uint32 (desembrulha o sinal), MOD 100 — a Int acomoda [0,99]
        val unsigned = ((digest[0].toLong() and 0xFF) shl 24) or
            ((digest[1].toLong() and 0xFF) shl 16) or
            ((digest[2].toLong() and 0xFF) shl 8) or
            (digest[3].toLong() and 0xFF)
        // Long keeps the value non-negative. For example, first bytes 00 00 01 2D give 301, which
        // is bucket 1.
        return (unsigned % 100).toInt()
    }

    /**
     * `now` está em [start, end)? A janela ATRAVESSA meia-noite se start > end (ex.: 22:00→02:00),
     * aplicando `now >= start || now < end`. start == end é JANELA CHEIA (devolve `true`, sempre
     * em janela).
     */
    fun inWindow(now: LocalTime, start: LocalTime, end: LocalTime): Boolean {
        if (start == end) return true                   // janela cheia = sempre
        return if (start < end) {
            // janela num dia: now >= start && now < end
            !now.isBefore(start) && now < end
        } else {                                        // start > end → atravessa meia-noite
            // For example, with 22:00→02:00, 23:30 and 01:59 are in, while 02:00 and 21:59 are
            // out.
            !now.isBefore(start) || now < end
        }
    }

    /**
     * Parseia "HH:MM" p/ um [LocalTime]. Entrada ausente
     * ou malformada cai no [fallback] (a rota pode não definir a chave) — sem exceção p/ o
     * caminho de config opcional.
     */
    fun parseTime(hhmm: String?, fallback: LocalTime): LocalTime {
        val s = hhmm?.trim() ?: return fallback
        // Hour takes one or two digits and minute exactly two, so "7:05" parses and "07:5" falls
        // back.
        val m = Regex("^(\\d{1,2}):(\\d{2})$").matchEntire(s) ?: return fallback
        val (h, min) = m.destructured
        val hi = h.toInt()
        val mi = min.toInt()
        // The regex admits 99:99, so the range is checked here, and "24:00" falls back.
        if (hi !in 0..23 || mi !in 0..59) return fallback
        return LocalTime.of(hi, mi)
    }

    /**
     * Quando INSTALAR? SÓ dentro da janela [start, end) — EXCETO se [forced], que fura a janela.
     */
    fun mayInstall(now: LocalTime, start: LocalTime, end: LocalTime, forced: Boolean): Boolean =
        forced || inWindow(now, start, end)
}
