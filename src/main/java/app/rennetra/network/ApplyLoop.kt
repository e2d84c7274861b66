package app.rennetra.network

import java.time.Duration
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Aplica o programa e reagenda para a próxima virada (`nextChange`), esperando entre 250 ms e 60 s,
 *  enquanto o escopo estiver ativo. */
internal suspend fun applyLoop(scope: CoroutineScope, p: Program, activity: MainActivity) {
    while (scope.isActive) {
        val t = ZonedDateTime.now()
        val air = Schedule.resolve(p, t)
        activity.tuneIn(p, air)
        // Waits 250 ms past the change so resolve sees the new state. A change due in 10 s means
        // waiting 10 250 ms.
        val ms = air.nextChange?.let { Duration.between(t, it).toMillis() + 250 } ?: Long.MAX_VALUE
        // A past change retries after 250 ms; without a next change, rechecks every 60 s.
        delay(ms.coerceIn(250L, 60_000L))
    }
}
