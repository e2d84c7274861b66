package app.rennetra.network

import java.time.ZonedDateTime

/** Decisão resolvida para o instante: playlist no ar + fonte + quando a decisão muda. */
data class OnAir(
    val playlistId: String?,
    val source: Source?,
    val nextChange: ZonedDateTime?,
)
