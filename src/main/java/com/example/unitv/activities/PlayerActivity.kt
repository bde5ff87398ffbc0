/*
 * Plays one live channel: a PlayerView inside a BackgroundView is handed to a PlayerManager, which
 * starts the stream named by the launch intent and reports failures as long toasts. The activity's
 * pause, resume and destroy callbacks are passed on to the manager.
 */
package com.example.unitv.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.media3.ui.PlayerView
import com.example.unitv.PlayerManager
import com.example.unitv.models.LiveStream

class PlayerActivity : Activity() {

    private lateinit var playerManager: PlayerManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val playerView = PlayerView(this)
        setContentView(BackgroundView(this).apply { addView(playerView) })

        playerManager = PlayerManager(this, playerView)
        playerManager.onPlaybackError = { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        // A missing streamId becomes 0 and missing user, pass or baseUrl become empty strings, so
        // playback still starts.
        playerManager.playChannel(
            LiveStream(intent.getIntExtra("streamId", 0)),
            intent.getStringExtra("user") ?: "",
            intent.getStringExtra("pass") ?: "",
            intent.getStringExtra("baseUrl") ?: ""
        )
    }

    override fun onPause() {
        super.onPause()
        playerManager.pause()
    }

    override fun onResume() {
        super.onResume()
        playerManager.play()
    }

    override fun onDestroy() {
        playerManager.release()
        super.onDestroy()
    }
}
