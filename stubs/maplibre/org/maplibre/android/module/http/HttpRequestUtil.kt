// Stand-in for MapLibre's native renderer (which cannot load on the JVM): the HTTP client setting.
package org.maplibre.android.module.http

import okhttp3.OkHttpClient

object HttpRequestUtil {
    /** The client that map requests would use; the stand-in only keeps it. */
    var client: OkHttpClient? = null
        private set

    @JvmStatic
    fun setOkHttpClient(client: OkHttpClient?) { this.client = client }
}
