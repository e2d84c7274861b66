/*
 * Assigns one date's minute range to a playlist; covers includes startMin and excludes endMin.
 */
package app.rennetra.network

import java.time.LocalDate

data class ChannelException(
    val date: LocalDate,
    val startMin: Int,
    val endMin: Int,
    val playlistId: String
) {
    /** vale neste dia/slot? */
    fun covers(day: LocalDate, minute: Int): Boolean =
        day == date && minute >= startMin && minute < endMin
}
