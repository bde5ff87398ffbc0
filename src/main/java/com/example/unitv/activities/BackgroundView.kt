/*
 * Sets this view's background to an image whose URL is read from the unitv shared preferences,
 * keeping a copy in the app cache directory. init starts the load on a new thread, which sends a
 * conditional request based on the cached file's modification time. On 304, on any status other
 * than 200, or on an exception, the existing cached copy is shown if there is one.
 */
package com.example.unitv.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class BackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Read once at construction, so a changed preference only affects views created afterwards.
     */
    private val imageUrl = context.getSharedPreferences("unitv", Context.MODE_PRIVATE)
        .getString("bg_url", "https://media.example/img/bg.jpg")!!
    private val cacheFileName = "bg_cached.png"

    init {
        loadBackground()
    }

    private fun loadBackground() {
        val cacheFile = File(context.cacheDir, cacheFileName)

        Thread {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Se tiver cache, tenta carregar com If-Modified-Since
                if (cacheFile.exists()) {
                    // The cache file's modification time is sent as the server timestamp; a
                    // freshly saved file carries its download time.
                    connection.ifModifiedSince = cacheFile.lastModified()
                }

                connection.connect()

                if (connection.responseCode == 304 && cacheFile.exists()) {
                    // Não mudou então carrega cache
                    applyBackground(cacheFile)
                } else if (connection.responseCode == 200) {
                    // Baixar nova imagem e salvar no cache
                    val part = File("$cacheFile.part")
                    // Written to a .part file first and then renamed, so an interrupted download
                    // does not replace the cache file with a truncated one.
                    connection.inputStream.use { input -> FileOutputStream(part).use { input.copyTo(it) } }
                    part.renameTo(cacheFile)

                    applyBackground(cacheFile)
                } else {
                    // fallback para cache antigo
                    if (cacheFile.exists()) applyBackground(cacheFile)
                }

            } catch (e: Exception) {
                Log.e("BackgroundView", "Erro ao carregar imagem de fundo", e)
                if (cacheFile.exists()) applyBackground(cacheFile)
            }
        }.start()
    }

    private fun applyBackground(file: File) {
        // Decoding runs on the worker thread; only the assignment is posted, because the view must
        // be changed on the UI thread.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val drawable = BitmapDrawable(resources, bitmap)
        post {
            background = drawable
        }
    }
}
