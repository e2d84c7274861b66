// Stand-in for media3's AspectRatioFrameLayout: only the resize mode constant.
package androidx.media3.ui

object AspectRatioFrameLayout {
    const val RESIZE_MODE_FIT = 0
}
