// Stand-in for media3's ExoPlayer: no decoding or rendering happens here; it keeps what it is given
// (media item, repeat mode, volume, listeners) so that the zones' code runs.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

class ExoPlayer private constructor() : Player {
    private val listeners = mutableListOf<Player.Listener>()
    var currentMediaItem: MediaItem? = null
        private set
    var repeatMode = Player.REPEAT_MODE_OFF
    var volume = 1f

    fun addListener(l: Player.Listener) { listeners.add(l) }
    fun removeListener(l: Player.Listener) { listeners.remove(l) }
    fun setMediaItem(item: MediaItem) { currentMediaItem = item }
    fun prepare() {}
    fun play() {}
    fun stop() { currentMediaItem = null }
    fun release() { stop(); listeners.clear() }

    class Builder(@Suppress("UNUSED_PARAMETER") ctx: Context) {
        fun build() = ExoPlayer()
    }
}
