/*
 * Turns a channel's schedule JSON into an immutable Program and writes it back out through toJson.
 * The Program holds weekly slots, attractions keyed by id, brand settings, Plantão timing and
 * dated exceptions. parse reads every key with opt* calls, so missing keys fall back to defaults.
 * It also skips slots and exceptions with bad times, attractions without an id, and URLs that are
 * not https, instead of throwing. parseHhmm and hhmm convert between "HH:MM" text and minutes of
 * the day in both directions. fromPlaylist lifts the single-playlist legacy contract into a
 * Program with no schedule grid.
 */
package app.rennetra.network

import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// ── Modelo parseado (imutável) ─────────────────────────────────────────

/**
 * A programação do canal: a grade semanal + o mapa de atrações + os metadados.
 * Vários slots podem apontar para a mesma atração (mesmo `playlistId`).
 */
data class Program(
    val empty: Boolean,
    val version: String,               // "<v-ativa>" | "empty" | "legacy:<v>"
    val timezone: String,
    val channelId: String = "",
    val channelName: String = "",
    val defaultPlaylistId: String = "",
    val slots: List<Slot> = emptyList(),
    val plantaoPlaylistId: String = "",
    val playlists: Map<String, Attraction> = emptyMap(),
    val brand: Brand = Brand(),
    // Início do Plantão em epoch-ms (null se ausente).
    val plantaoSinceMs: Long? = null,
    // Exceções à programação em datas específicas (eventos pontuais).
    val exceptions: List<ChannelException> = emptyList(),
    // Fim do Plantão em epoch-ms (null se ausente).
    val plantaoEndsAtMs: Long? = null,
    // Tipo do Plantão ("" se nenhum).
    val plantaoKind: String = "",
) {
    /**
     * Writes the same keys that parse reads, with times as "HH:MM" and instants as ISO-8601.
     */
    fun toJson(): JSONObject {
        val slotsArr = JSONArray()
        // Days are sorted because the Set has no fixed order, which keeps the output stable; a
        // startMin of 540 is written as "09:00".
        for (s in slots) slotsArr.put(JSONObject()
            .put("days", JSONArray(s.days.sorted()))
            .put("start", hhmm(s.startMin)).put("end", hhmm(s.endMin))
            .put("playlistId", s.playlistId))
        val playlistsArr = JSONArray()
        // Attractions go out as an array in map-value order, and parse rebuilds the map keyed by
        // each entry's id.
        for (a in playlists.values) playlistsArr.put(JSONObject()
            .put("id", a.id)
            .put("name", a.name)
            .put("layout", a.layout)
            .put("sidePlaylistId", a.sidePlaylistId)
            .put("tickerUrl", a.tickerUrl)
            .put("items", itemsToJson(a.items)))
        return JSONObject()
            .put("empty", empty)
            .put("version", version)
            .put("timezone", timezone)
            .put("channelId", channelId)
            .put("channelName", channelName)
            .put("defaultPlaylistId", defaultPlaylistId)
            .put("plantaoPlaylistId", plantaoPlaylistId)
            .put("slots", slotsArr)
            .put("playlists", playlistsArr)
            .put("brand", JSONObject()
                .put("logoUrl", brand.logoUrl).put("color", brand.color).put("showLogoOnScreen", brand.showLogoOnScreen)
                .put("updateWindowStart", brand.updateWindowStart).put("updateWindowEnd", brand.updateWindowEnd).apply {
                    // The vinheta key is written only when present; an absent key makes parse
                    // produce a null vinheta.
                    brand.vinheta?.let { put("vinheta", JSONObject().put("kind", it.kind).put("url", it.url).put("durationS", it.durationS)) }
                })
            .apply {
                // Instant.toString yields UTC ISO-8601, which instantMs accepts when reading back;
                // null values leave the key out entirely.
                if (plantaoSinceMs != null) put("plantaoSince", Instant.ofEpochMilli(plantaoSinceMs).toString())
                if (plantaoEndsAtMs != null) put("plantaoEndsAt", Instant.ofEpochMilli(plantaoEndsAtMs).toString())
            }
            .put("plantaoKind", plantaoKind)
            .put("exceptions", JSONArray().apply {
                for (e in exceptions) put(JSONObject()
                    .put("date", e.date.toString())
                    .put("start", hhmm(e.startMin))
                    .put("end", hhmm(e.endMin))
                    .put("playlistId", e.playlistId))
            })
    }

    companion object {
        /**
         * Used whenever the JSON has no timezone or is empty, and for every legacy-wrapped
         * playlist.
         */
        const val DEFAULT_TZ = "America/Sao_Paulo"

        /** Programação vazia (sem canal, grade nem atrações). */
        val EMPTY = Program(empty = true, version = "empty", timezone = DEFAULT_TZ)

        /**
         * Never fails on missing fields: optString gives "", optBoolean gives false, and invalid
         * entries are dropped individually.
         */
        fun parse(o: JSONObject): Program {
            val slots = objects(o.optJSONArray("slots")).mapNotNull { s ->
                val start = parseHhmm(s.optString("start")) ?: return@mapNotNull null
                val end = parseHhmm(s.optString("end")) ?: return@mapNotNull null
                // optInt yields 0 for non-numeric entries, and the 1..7 filter removes those. The
                // Set collapses repeats, so [1,1,9] becomes {1}.
                val days = (s.optJSONArray("days")?.let { arr -> (0 until arr.length()).map { arr.optInt(it) } } ?: emptyList())
                    .filter { it in 1..7 }.toSet()
                val pl = s.optString("playlistId")
                // Slots cannot cross midnight: "22:00"–"02:00" gives 1320 and 120, so end <= start
                // and the slot is dropped. A slot may still end at "24:00" (1440).
                if (end <= start || days.isEmpty() || pl.isEmpty()) null
                else Slot(days, start, end, pl)
            }
            // Entries with an empty id are removed. When two attractions share an id, associateBy
            // keeps the last one.
            val playlists = objects(o.optJSONArray("playlists")).map { p ->
                Attraction(
                    id = p.optString("id"),
                    name = p.optString("name"),
                    items = parseItems(p.optJSONArray("items")),
                    layout = p.optString("layout").ifEmpty { "full" },
                    sidePlaylistId = p.optString("sidePlaylistId"),
                    // Só aceita tickerUrl https.
                    tickerUrl = p.optString("tickerUrl").let { t -> if (t.startsWith("https://")) t else "" },
                )
            }.filter { it.id.isNotEmpty() }.associateBy { it.id }
            // The date must be ISO format such as "2024-05-01", otherwise the exception is
            // skipped. Unlike slots, an empty playlistId is accepted here.
            val exceptions = objects(o.optJSONArray("exceptions")).mapNotNull { e ->
                val date = runCatching { LocalDate.parse(e.optString("date")) }.getOrNull() ?: return@mapNotNull null
                val start = parseHhmm(e.optString("start")) ?: return@mapNotNull null
                val end = parseHhmm(e.optString("end")) ?: return@mapNotNull null
                // Like slots, an exception must end after it starts, within the same day.
                if (end <= start || start >= 1440) null
                else ChannelException(date, start, end, e.optString("playlistId"))
            }
            // A missing brand object still yields a Brand with an empty logo, no vinheta and an
            // update window of 03:00–05:00.
            val brandObj = o.optJSONObject("brand") ?: JSONObject()
            return Program(
                empty = o.optBoolean("empty", false),
                version = o.optString("version", ""),
                timezone = o.optString("timezone").ifEmpty { DEFAULT_TZ },
                channelId = o.optString("channelId"),
                channelName = o.optString("channelName"),
                defaultPlaylistId = o.optString("defaultPlaylistId"),
                plantaoPlaylistId = o.optString("plantaoPlaylistId"),
                slots = slots,
                playlists = playlists,
                brand = Brand(
                    logoUrl = brandObj.optString("logoUrl").let { if (it.startsWith("https://")) it else "" },
                    color = brandObj.optString("color"),
                    showLogoOnScreen = brandObj.optBoolean("showLogoOnScreen", false),
                    vinheta = brandObj.optJSONObject("vinheta")?.let { v ->
                        val url = v.optString("url")
                        // Only a video vinheta with an https URL is kept. The duration defaults to
                        // 0 when it is absent.
                        if (v.optString("kind") == "video" && url.startsWith("https://")) {
                            Item("video", url, v.optInt("durationS", 0), 0)
                        } else null
                    },
                    updateWindowStart = brandObj.optString("updateWindowStart").ifEmpty { "03:00" },
                    updateWindowEnd = brandObj.optString("updateWindowEnd").ifEmpty { "05:00" },
                ),
                plantaoSinceMs = instantMs(o.optString("plantaoSince")),
                plantaoEndsAtMs = instantMs(o.optString("plantaoEndsAt")),
                plantaoKind = o.optString("plantaoKind"),
                exceptions = exceptions,
            )
        }

        /** Instante ISO-8601 → epoch-ms; null se ausente/inválido. */
        private fun instantMs(s: String): Long? {
            // An empty string short-circuits, and a malformed instant is caught by runCatching,
            // giving null.
            if (s.isEmpty()) return null
            return runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
        }

        /**
         * Contrato legado: embrulha a playlist única numa atração "legacy",
         * usada como padrão, sem grade.
         */
        fun fromPlaylist(p: ScreenPlaylist): Program =
            if (p.empty) EMPTY.copy(version = "legacy:${p.version}")
            else Program(
                empty = false,
                version = "legacy:${p.version}",
                timezone = DEFAULT_TZ,
                defaultPlaylistId = "legacy",
                playlists = mapOf("legacy" to Attraction("legacy", p.name, p.items)),
            )

        /** "HH:MM" ou "H:MM" → minutos do dia; null se inválido (ex.: "48:00"). */
        fun parseHhmm(s: String): Int? {
            // Accepts a one- or two-digit hour and exactly two minute digits after trimming, so "
            // 9:05 " matches but "9:5" does not.
            val m = Regex("^(\\d{1,2}):(\\d{2})$").find(s.trim()) ?: return null
            val h = m.groupValues[1].toInt(); val min = m.groupValues[2].toInt()
            // "24:00" is allowed as the end of the day (1440), but "24:30" and "9:60" are
            // rejected. "9:05" yields 545.
            if (min > 59 || h > 24 || (h == 24 && min != 0)) return null
            return h * 60 + min
        }

        /**
         * Inverse of parseHhmm: 545 gives "09:05" and 1440 gives "24:00".
         */
        fun hhmm(min: Int): String = "%02d:%02d".format(min / 60, min % 60)
    }
}

/** Os objetos do array, na ordem; entradas que nao sao objeto sao puladas e array nulo = lista vazia. */
fun objects(arr: JSONArray?): List<JSONObject> =
    if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
