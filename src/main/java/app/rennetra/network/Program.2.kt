package app.rennetra.network

import org.json.JSONArray
import org.json.JSONObject

/** Os objetos do array, na ordem; entradas que nao sao objeto sao puladas e array nulo = lista vazia. */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
