// Stand-in for MapLibre's native renderer (which cannot load on the JVM): the SDK entry point.
package org.maplibre.android

import android.content.Context

/** The SDK's process-wide instance, kept per application context. */
class MapLibre private constructor(internal val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        /**
         * Unlike MapLibre, another application context gets a fresh instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance?.takeIf { it.context === context.applicationContext }
                ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
