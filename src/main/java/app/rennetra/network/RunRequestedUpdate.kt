package app.rennetra.network

/** Executa uma atualização (primeiro argumento true, segundo no valor padrão) e aguarda o fim. */
internal suspend fun signalLoopWait(activity: MainActivity) {
    // The caller resumes only after runUpdate finishes.
    activity.runUpdate(true)
}
