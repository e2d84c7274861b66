// Stand-in for media3's PlayerView: a black frame that holds the player it is given.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer

class PlayerView(ctx: Context) : FrameLayout(ctx) {
    var player: ExoPlayer? = null
    var useController = true
    var keepContentOnPlayerReset = false
    var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

    fun setShutterBackgroundColor(color: Int) = setBackgroundColor(color)
}
