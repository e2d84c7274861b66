// Replacement for coil's ImageRequest.Builder: the target view and the crossfade flag.
package coil.request

import android.widget.ImageView

class ImageRequest {
    class Builder {
        var target: ImageView? = null
            private set
        var crossfade = false
            private set

        fun target(view: ImageView) = apply { target = view }
        fun crossfade(enable: Boolean) = apply { crossfade = enable }
    }
}
