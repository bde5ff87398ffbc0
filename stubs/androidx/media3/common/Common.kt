// Stand-in for androidx.media3.
package androidx.media3.common

import android.net.Uri

class MediaItem(val uri: Uri) {
    companion object {
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}

/**
 * Real Media3 also requires a message and an error code here.
 */
class PlaybackException(cause: Throwable) : Exception(cause)

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_READY = 3
    }
}
