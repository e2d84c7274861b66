package app.rennetra.network

import org.json.JSONObject

/**
 * Signal for a paired screen: identify window, screen and site names, and the last update request.
 */
data class ScreenSignal(
    val identifyRemainingS: Int,
    val screenName: String,
    val siteName: String,
    val updateRequestedAtMs: Long = 0L,
) {
    companion object {
        /**
         * Read as a string, so numeric strings and numbers both work. Anything that is not an
         * integer becomes 0.
         */
        fun parse(o: JSONObject): ScreenSignal =
            ScreenSignal(o.optInt("identifyRemainingS", 0), o.optString("screenName"), o.optString("siteName"),
                o.optString("updateRequestedAtMs").toLongOrNull() ?: 0L)
    }
}
