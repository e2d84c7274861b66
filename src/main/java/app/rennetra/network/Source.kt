package app.rennetra.network

/** Quem decidiu o que toca. */
enum class Source { PLANTAO, EXCEPTION, SLOT, DEFAULT }
