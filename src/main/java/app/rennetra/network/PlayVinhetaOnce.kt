package app.rennetra.network

/** Toca a vinheta uma vez na zona principal. */
internal suspend fun playVinhetaOnce(activity: MainActivity, item: Item) {
    // Returns only when main.playOnce returns; other zones are untouched.
    activity.main.playOnce(item)
}
