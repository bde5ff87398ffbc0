/*
 * Plays a live channel in a PlayerView through one ExoPlayer built at construction, retrying once
 * with a second URL if the first fails. playChannel builds an HLS URL and a .ts URL, and
 * reproduzirStream prepares the player and attaches a listener that reports readiness or, on
 * error, switches to the second URL. isFallbackAttempted and listener carry state between these
 * calls.
 */
package com.example.unitv

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.example.unitv.models.LiveStream

class PlayerManager(private val context: Context, private val playerView: PlayerView) {

    private var player: ExoPlayer? = null
    /**
     * Set once the .ts URL has been tried, and reset by playChannel so each channel gets one
     * retry.
     */
    private var isFallbackAttempted = false
    /**
     * Kept so playChannel can detach the previous channel's listener; otherwise it could still
     * fire callbacks for the old stream.
     */
    private var listener: Player.Listener? = null

    var onPlaybackReady: (() -> Unit)? = null
    var onPlaybackError: ((String) -> Unit)? = null

    init {
        val exoPlayer = ExoPlayer.Builder(context).build()
        playerView.player = exoPlayer
        player = exoPlayer
    }

    fun playChannel(canal: LiveStream, user: String, pass: String, baseUrl: String) {
        player?.stop()
        listener?.let { player?.removeListener(it) }
        isFallbackAttempted = false

        val parsed = Uri.parse(baseUrl)
        val scheme = parsed.scheme ?: "http"
        val host = parsed.authority ?: ""

        val primaryUrl = "$scheme://$host/live/$user/$pass/${canal.streamId}.m3u8"
        val fallbackUrl = "$scheme://$host/live/$user/$pass/${canal.streamId}.ts"

        reproduzirStream(primaryUrl, fallbackUrl)
    }

    private fun reproduzirStream(primaryUrl: String, fallbackUrl: String) {
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        val mediaItem = MediaItem.fromUri(Uri.parse(primaryUrl))

        // Chosen by extension: .m3u8 goes to HLS, anything else, such as the .ts fallback, to a
        // progressive source.
        val mediaSource: MediaSource = if (primaryUrl.endsWith(".m3u8")) {
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }

        player?.setMediaSource(mediaSource)
        player?.prepare()
        player?.playWhenReady = true

        // Listener para reprodução pronta e para erro com fallback
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    onPlaybackReady?.invoke()
                    // Removed after the first READY so later buffering-to-ready changes do not
                    // fire onPlaybackReady again.
                    player?.removeListener(this)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)

                player?.removeListener(this)
                // The retry passes an empty fallback, so a second error reaches the else branch
                // and reports failure instead of retrying again.
                if (!isFallbackAttempted && fallbackUrl.isNotBlank()) {
                    isFallbackAttempted = true
                    reproduzirStream(fallbackUrl, "")
                } else {
                    onPlaybackError?.invoke("Falha ao reproduzir, Canal em manutencao.")
                }
            }
        }.also { listener = it })
    }

    fun pause() {
        player?.pause()
    }

    fun play() {
        player?.play()
    }

    /**
     * The player is not rebuilt, so after release the other methods do nothing.
     */
    fun release() {
        player?.release()
        player = null
    }
}
