/*
 * Holds branding settings, including an optional vinheta item and an update window defaulting to
 * 03:00–05:00.
 */
package app.rennetra.network

data class Brand(
    val logoUrl: String = "",
    val color: String = "",
    val showLogoOnScreen: Boolean = false,
    val vinheta: Item? = null,
    val updateWindowStart: String = "03:00",
    val updateWindowEnd: String = "05:00"
)
