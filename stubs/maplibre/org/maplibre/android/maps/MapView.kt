// Stand-in for MapLibre's native renderer (which cannot load on the JVM): the map view, an empty FrameLayout.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(maplibreMap: MapLibreMap)
}

class MapLibreMapOptions private constructor() {
    var textureMode = false
        private set

    fun textureMode(textureMode: Boolean) = apply { this.textureMode = textureMode }

    companion object {
        /**
         * The context is ignored; MapLibre reads its default options from it, and of those options
         * only textureMode is kept here.
         */
        @JvmStatic
        fun createFromAttributes(context: Context) = MapLibreMapOptions()
    }
}

/** Draws nothing; it owns the map, whose projection uses this view's size. */
class MapView @JvmOverloads constructor(context: Context, val options: MapLibreMapOptions? = null) : FrameLayout(context) {
    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val map = MapLibreMap(this)
    var isDestroyed = false
        private set

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }

    /** Like the renderer, the map is handed over asynchronously, through the main looper. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        mainHandler.post { if (!isDestroyed) callback.onMapReady(map) }
    }

    // The renderer's surface work has no counterpart here; only destruction changes state.
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() { isDestroyed = true }
}
