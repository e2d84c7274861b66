package app.rennetra.network

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal val KINDS = setOf("image", "video", "web", "live")

/** Monta a lista de itens (descarta item sem media, com kind desconhecido ou URL que não seja https). */
fun parseItems(arr: JSONArray?): List<Item> = objects(arr).mapNotNull { e ->
    val m = e.optJSONObject("media") ?: return@mapNotNull null
    val kind = m.optString("kind")
    val url = m.optString("url")
    // optString gives "" when a key is missing, so items without kind or url are dropped. Kind
    // matching is case-sensitive.
    if (kind !in KINDS || !url.startsWith("https://")) return@mapNotNull null
    var dur = e.optInt("durationS", 0)        // duração do item
    // Item duration wins; zero or negative falls back to the media's, and 0 if both are missing.
    if (dur <= 0) dur = m.optInt("durationS", 0)     // senão, a da mídia
    val refresh = m.optInt("refreshS", 0)
    Item(kind, url, dur, refresh)
}

/** Serializa a lista de itens de volta para JSON. */
@Throws(JSONException::class)
fun itemsToJson(items: List<Item>): JSONArray = JSONArray().apply {
    // Same shape parseItems reads, so durationS and refreshS round-trip.
    for (it in items) put(JSONObject()
        .put("durationS", it.durationS)
        .put("media", JSONObject().put("kind", it.kind).put("url", it.url).put("refreshS", it.refreshS)))
}

/** Separa um código de 6 caracteres em dois grupos de 3. */
fun formatCode(c: String) = if (c.length == 6) "${c.take(3)} ${c.drop(3)}" else c
