// Stand-in for androidx.media3.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.MediaSource

class ExoPlayer : Player {
    class Builder(context: Context) {
        fun build() = ExoPlayer()
    }

    private val handler = Handler(Looper.myLooper()!!)
    private val listeners = mutableListOf<Player.Listener>()
    private var mediaSource: MediaSource? = null
    var playWhenReady = false

    fun addListener(listener: Player.Listener) = listeners.add(listener)
    fun removeListener(listener: Player.Listener) = listeners.remove(listener)
    fun setMediaSource(mediaSource: MediaSource) { this.mediaSource = mediaSource }
    fun play() { playWhenReady = true }
    fun pause() { playWhenReady = false }
    /**
     * Clears the source, unlike Media3, where stop keeps the playlist; a pending load's result is
     * then discarded.
     */
    fun stop() { mediaSource = null }
    fun release() = stop()

    fun prepare() {
        val source = mediaSource ?: return
        Thread {
            val error = runCatching { source.load() }.exceptionOrNull()
            handler.post {
                if (source === mediaSource) listeners.toList().forEach {
                    if (error == null) it.onPlaybackStateChanged(Player.STATE_READY) else it.onPlayerError(PlaybackException(error))
                }
            }
        }.start()
    }
}
