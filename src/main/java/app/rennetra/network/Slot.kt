/*
 * Weekly slot matching when the day is in days and the minute is at least startMin and below
 * endMin.
 */
package app.rennetra.network

data class Slot(
    val days: Set<Int>,
    val startMin: Int,
    val endMin: Int,
    val playlistId: String,
) {
    fun covers(day: Int, minute: Int) = day in days && minute >= startMin && minute < endMin
}
