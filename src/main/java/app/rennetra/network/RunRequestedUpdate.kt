package app.rennetra.network

/** Executa a atualização pedida pelo portal (forçada) e aguarda o fim. */
internal suspend fun runRequestedUpdate(activity: MainActivity) {
    // The caller resumes only after runUpdate finishes.
    activity.runUpdate(true)
}
