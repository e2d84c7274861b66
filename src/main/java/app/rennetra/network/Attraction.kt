/*
 * Holds an attraction's items and layout options; split mode also requires a side playlist id.
 */
package app.rennetra.network

data class Attraction(
    val id: String,
    val name: String,
    val items: List<Item>,
    val layout: String = "full",
    val sidePlaylistId: String = "",
    val tickerUrl: String = ""
) {
    val split get() = layout == "split" && sidePlaylistId.isNotEmpty()
}
