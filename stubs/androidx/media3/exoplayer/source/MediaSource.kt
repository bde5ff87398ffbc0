// Stand-in for androidx.media3.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource

fun interface MediaSource {
    fun load()
}

class ProgressiveMediaSource {
    class Factory(private val dataSourceFactory: DefaultHttpDataSource.Factory) {
        /**
         * Ready after one byte arrives; real progressive sources extract media.
         */
        fun createMediaSource(mediaItem: MediaItem) = MediaSource { dataSourceFactory.load(mediaItem.uri) { it.read() >= 0 } }
    }
}
