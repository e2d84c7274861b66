/*
 * Holds a screen's playlist version, name and items; parse reads them from a JSON object whose
 * name and items sit in a nested playlist object, and toJson writes that same shape back.
 */
package app.rennetra.network

import org.json.JSONObject

/**
 * The current composition for a screen: what it must play, in order.
 */
data class ScreenPlaylist(val version: String, val name: String, val items: List<Item>) {
    val empty get() = items.isEmpty()

    companion object {
        fun parse(o: JSONObject): ScreenPlaylist {
            // With no playlist object the result is EMPTY, keeping the given version or the word
            // empty.
            val pl = o.optJSONObject("playlist") ?: return EMPTY.copy(version = o.optString("version", "empty"))
            return ScreenPlaylist(o.optString("version", ""), pl.optString("name", ""), parseItems(pl.optJSONArray("items")))
        }

        val EMPTY = ScreenPlaylist("empty", "", emptyList())
    }

    fun toJson(): JSONObject =
        JSONObject().put("version", version)
            .put("playlist", JSONObject().put("name", name).put("items", itemsToJson(items)))
}
