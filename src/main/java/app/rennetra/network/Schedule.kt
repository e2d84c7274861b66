package app.rennetra.network

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Resolve qual playlist toca num instante, na ordem de prioridade do canal:
 *   1. Plantao manual (se vigente)   2. Excecao do dia (vence a recorrencia)
 *   3. Slot recorrente (semana)      4. Padrao do canal
 */
object Schedule {

    /** Fuso do canal; id invalido cai em America/Sao_Paulo. */
    fun zoneOf(p: Program): ZoneId =
        try {
            ZoneId.of(p.timezone)
        } catch (e: DateTimeException) {
            ZoneId.of(Program.DEFAULT_TZ)
        }

    /** Plantao manual vigente? (publicado, e sem fim ou ainda nao expirado) */
    fun plantaoActive(p: Program, nowMs: Long): Boolean =
        p.plantaoPlaylistId.isNotEmpty() &&
            p.plantaoPlaylistId in p.playlists &&
            (p.plantaoEndsAtMs == null || p.plantaoEndsAtMs > nowMs)

    /** O que toca em `now`, e ate quando. Pura: mesmo (p, now) => mesmo resultado. */
    fun resolve(p: Program, now: ZonedDateTime, zone: ZoneId = zoneOf(p)): OnAir {
        // An empty program is checked first, so nothing plays even if a plantao is set.
        if (p.empty) return OnAir(null, null, null)

        // Relogio local no fuso do canal.
        val now = now.withZoneSameInstant(zone)

        if (plantaoActive(p, now.toInstant().toEpochMilli()))
            // A plantao with no end time returns a null end, meaning no known change.
            return OnAir(p.plantaoPlaylistId, Source.PLANTAO, p.plantaoEndsAtMs?.let {
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), zone)
            })

        val day = now.toLocalDate()
        // Minute of the day from 0 to 1439, with seconds dropped, so 10:30:59 counts as 630.
        val minute = now.hour * 60 + now.minute

        // So playlists publicadas (em p.playlists) podem tocar: referencias a IDs fora do
        // conjunto sao descartadas aqui, como se nao existissem.
        val publishedSlots = p.slots.filter { it.playlistId in p.playlists }
        // Empty ids are kept even though they are not in playlists, because an empty id means
        // "play the default".
        val publishedExceptions = p.exceptions.filter {
            it.playlistId.isEmpty() || it.playlistId in p.playlists
        }

        // Fronteira proxima conhecida: agenda perto de virar (slots/excecoes).
        val until = nextBoundary(publishedSlots, publishedExceptions, now, zone)
        // O padrao so vale se estiver publicado.
        val defaultId = p.defaultPlaylistId.takeIf { it in p.playlists }

        // 2) Excecao do dia vence recorrencia; id vazio => padrao do canal.
        publishedExceptions.firstOrNull { it.covers(day, minute) }?.let { ex ->
            return if (ex.playlistId.isNotEmpty())
                OnAir(ex.playlistId, Source.EXCEPTION, until)
            else OnAir(defaultId, if (defaultId != null) Source.DEFAULT else null, until)
        }

        // 3) Slot recorrente pela semana (ISO 1=seg..7=dom; DayOfWeek.getValue encaixa direto).
        publishedSlots.firstOrNull { it.covers(now.dayOfWeek.value, minute) }?.let {
            // Slots are checked in list order, so the first one that covers the minute wins where
            // slots overlap.
            return OnAir(it.playlistId, Source.SLOT, until)
        }

        // 4) Padrao do canal (ou branco).
        return OnAir(defaultId, if (defaultId != null) Source.DEFAULT else null, until)
    }

    /** Proxima fronteira de agenda > now (minutos dentro de cada dia), procurada ate 7 dias a frente. */
    private fun nextBoundary(
        slots: List<Slot>,
        exceptions: List<ChannelException>,
        local: ZonedDateTime,
        zone: ZoneId,
    ): ZonedDateTime? {
        val minute = local.hour * 60 + local.minute
        // Eight dates, offsets 0 to 7, so a weekly slot on today's weekday one week later is still
        // found.
        for (offset in 0..7) {
            val date = local.toLocalDate().plusDays(offset.toLong())
            val candidates =
                slots.filter { date.dayOfWeek.value in it.days }
                    .flatMap { listOf(it.startMin, it.endMin) } +
                    exceptions.filter { it.date == date }
                        .flatMap { listOf(it.startMin, it.endMin) }

            // Today only boundaries strictly after the current minute count. At 10:30 (630) with
            // boundaries 600 and 720, the result is 12:00.
            candidates.filter { !(offset == 0 && it <= minute) }
                .minOrNull()?.let { return at(local, offset, it, zone) }
        }
        // Null when no slot or exception falls in the window, such as a default-only program.
        return null
    }

    /** Instante `offsetDays` depois da data-base no minuto-do-dia `m`, ja no fuso. */
    private fun at(local: ZonedDateTime, offsetDays: Int, m: Int, zone: ZoneId): ZonedDateTime =
        ZonedDateTime.of(local.toLocalDate().plusDays((offsetDays + m / 1440).toLong()),
            LocalTime.of((m % 1440) / 60, m % 60), zone)
}
