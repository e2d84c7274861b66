package app.rennetra.network

/** Um item da lista ordenada. `kind` ∈ image|video|web|live. */
data class Item(val kind: String, val url: String, val durationS: Int, val refreshS: Int)
