// Stand-in for androidx.media3.
package androidx.media3.datasource

import android.net.Uri
import java.io.InputStream
import java.net.URL

class DefaultHttpDataSource {
    class Factory {
        /**
         * The real Factory has no load; it only creates data sources.
         */
        fun load(uri: Uri, playable: (InputStream) -> Boolean) {
            if (!URL(uri.toString()).openStream().use(playable)) error("Can't play $uri")
        }
    }
}
