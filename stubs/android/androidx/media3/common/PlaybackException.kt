// Stand-in for media3's PlaybackException: the code and its name, as the player reports them.
package androidx.media3.common

open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    val errorCodeName: String get() = if (errorCode == ERROR_CODE_BEHIND_LIVE_WINDOW) "ERROR_CODE_BEHIND_LIVE_WINDOW" else "$errorCode"

    companion object {
        const val ERROR_CODE_BEHIND_LIVE_WINDOW = 1002
    }
}
