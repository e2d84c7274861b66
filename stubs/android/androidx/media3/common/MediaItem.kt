// Stand-in for media3's MediaItem (a renderer is not rebuilt here): keeps the URI it is given.
package androidx.media3.common

class MediaItem private constructor(val uri: String) {
    companion object {
        fun fromUri(uri: String) = MediaItem(uri)
    }
}
