// Stand-in for androidx.media3.
package androidx.media3.exoplayer.hls

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.MediaSource

/**
 * The created source only checks that the first line read is exactly #EXTM3U, whereas media3
 * parses the whole playlist.
 */
class HlsMediaSource {
    class Factory(private val dataSourceFactory: DefaultHttpDataSource.Factory) {
        fun createMediaSource(mediaItem: MediaItem) =
            MediaSource { dataSourceFactory.load(mediaItem.uri) { it.bufferedReader().readLine() == "#EXTM3U" } }
    }
}
