/*
 * Token value paired with its expiry time in milliseconds.
 */
package app.rennetra.network

data class Token(val value: String, val expiresAtMs: Long) {
    /**
     * True when empty or within 120 s of expiry.
     */
    fun needsRefresh(nowMs: Long): Boolean = value.isEmpty() || nowMs > expiresAtMs - 120_000

    companion object {
        val NONE = Token("", 0)
    }
}
