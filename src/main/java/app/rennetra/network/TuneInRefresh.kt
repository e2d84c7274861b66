package app.rennetra.network

import java.time.ZonedDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/** Cancela o job, espera o seu fim e reaplica o programa vigente, se houver. */
internal suspend fun tuneInRefresh(job: Job, activity: MainActivity) {
    // Joining first keeps the old job from overlapping the new tuneIn. With no program, only
    // cancels.
    job.cancelAndJoin()
    activity.program?.let { p ->
        val t = ZonedDateTime.now()
        activity.tuneIn(p, Schedule.resolve(p, t))
    }
}
