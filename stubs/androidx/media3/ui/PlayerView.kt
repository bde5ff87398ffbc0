// Stand-in for androidx.media3.
package androidx.media3.ui

import android.content.Context
import android.view.View
import androidx.media3.exoplayer.ExoPlayer

class PlayerView(context: Context) : View(context) {
    /**
     * The real PlayerView holds a Player, not an ExoPlayer.
     */
    var player: ExoPlayer? = null
}
