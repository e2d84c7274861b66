package app.rennetra.network

/**
 * Backoff exponencial com teto.
 *
 * Começa em [baseMs], dobra a cada chamada de [next] até [maxMs] e zera com [reset].
 */
class Backoff(private val baseMs: Long = 5_000, private val maxMs: Long = 60_000) {
    private var current = 0L
    fun next(): Long {
        // With the defaults the waits are 5000, 10000, 20000 and 40000, then 60000 on every later
        // call.
        current = if (current == 0L) baseMs else (current * 2).coerceAtMost(maxMs)
        return current
    }
    fun reset() { current = 0L }
}
