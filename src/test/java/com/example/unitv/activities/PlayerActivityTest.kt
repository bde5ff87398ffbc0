/*
 * Runs PlayerActivity and PlayerManager under Robolectric against a local HTTP server that serves
 * a 7x5 PNG at /bg plus any stream body a test adds, and logs each reply as code and path. The
 * stub player loads on a worker thread and posts its result to the main looper. Tests therefore
 * poll until playback is ready, a toast appears or a request is logged, and then compare what was
 * shown with what was asked.
 */
package com.example.unitv.activities

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.example.unitv.PlayerManager
import com.example.unitv.models.LiveStream
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val live = "/live/u/p/7"
    private var served = mapOf("/bg" to ByteArrayOutputStream().also { ImageIO.write(BufferedImage(7, 5, 1), "png", it) }.toByteArray())
    @Volatile
    private var status = 200
    private val asked = CopyOnWriteArrayList<String>()

    // Bound at once, so requests wait for start(); its files never change.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Unknown paths get 404. A request with If-Modified-Since gets 304 while status is 200;
        // otherwise status is sent as is, so 500 on /bg logs "500 /bg". A length of 0 sends a
        // chunked body, and -1 sends none.
        createContext("/") {
            val body = served[it.requestURI.path]
            val code = if (body == null) 404 else if (status == 200 && "If-Modified-Since" in it.requestHeaders) 304 else status
            asked += "$code ${it.requestURI.path}"
            it.sendResponseHeaders(code, if (code == 200) 0 else -1)
            if (code == 200) it.responseBody.write(body)
            it.close()
        }
    }

    private val base = "http://127.0.0.1:${server.address.port}"

    private fun launch() = run {
        // The background URL is committed before setup() so the activity can read it when it is
        // built.
        getApplication().getSharedPreferences("unitv", 0).edit().putString("bg_url", "$base/bg").commit()
        val intent = Intent().putExtra("baseUrl", "$base/panel/").putExtra("user", "u").putExtra("pass", "p").putExtra("streamId", 7)
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    private fun PlayerActivity.view() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as BackgroundView

    private fun PlayerActivity.player() = (view().getChildAt(0) as PlayerView).player!!

    /**
     * Runs queued main-looper work, which delivers the stub player's posted results, then sleeps
     * 10 ms, until done() holds or 5 s pass. It returns either way, so callers check the outcome
     * themselves.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Starts the server only after the listener is added, so no load can finish unseen. Returns
     * "ready" or the latest toast, followed by the /live/ requests in order.
     */
    private fun play(path: String, body: String): String {
        served += path to body.toByteArray()
        var ready = false
        launch().get().player().addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                ready = state == Player.STATE_READY
            }
        })
        server.start()
        idleUntil { ready || ShadowToast.getTextOfLatestToast() != null }
        return "${if (ready) "ready" else ShadowToast.getTextOfLatestToast()} ${asked.filter { "/live/" in it }}"
    }

    @Test
    fun playsTheM3u8AsHls() = assertEquals("ready [200 $live.m3u8]", play("$live.m3u8", "#EXTM3U\n"))

    @Test
    fun fallsBackToTheTsOnce() = assertEquals("ready [404 $live.m3u8, 200 $live.ts]", play("$live.ts", "x"))

    /**
     * The m3u8 exists but its first line is not #EXTM3U, so HLS fails. The .ts then gets 404 and
     * the toast is shown.
     */
    @Test
    fun showsTheErrorWhenBothFail() = assertEquals(
        "Falha ao reproduzir, Canal em manutencao. [200 $live.m3u8, 404 $live.ts]",
        play("$live.m3u8", "not a playlist")
    )

    @Test
    fun switchingChannelsRetriesOnlyTheNewOne() {
        // Both channels are requested before the server starts. The test expects only channel 8's
        // failure to lead to a .ts request.
        PlayerManager(getApplication(), PlayerView(getApplication())).run { for (id in 7..8) playChannel(LiveStream(id), "u", "p", base) }
        server.start()
        idleUntil { asked.any { ".ts" in it } }
        assertEquals(listOf("404 /live/u/p/8.ts"), asked.filter { ".ts" in it })
    }

    @Test
    fun pausesAndResumesWithTheActivity() = launch().run {
        val player = get().player()
        assertEquals(false to true, pause().let { player.playWhenReady } to resume().let { player.playWhenReady })
    }

    @Test
    fun downloadsCachesAndRevalidatesTheBackground() {
        server.start()
        // Launches in turn: 500 shows nothing and waits the full 5 s; 200 downloads and caches
        // 7x5; the next 200 is answered 304 and the cache is shown; a final 500 still shows the
        // cached image.
        val shown = listOf(500, 200, 200, 500).map { code ->
            status = code
            val view = launch().get().view()
            idleUntil { view.background != null }
            (view.background as BitmapDrawable?)?.bitmap?.let { "${it.width}x${it.height}" }
        }
        assertEquals(listOf(null, "7x5", "7x5", "7x5"), shown)
        assertEquals(true, getApplication().cacheDir.resolve("bg_cached.png").exists())
        assertEquals(listOf("500 /bg", "200 /bg", "304 /bg", "500 /bg"), asked.filter { "/bg" in it })
    }
}
