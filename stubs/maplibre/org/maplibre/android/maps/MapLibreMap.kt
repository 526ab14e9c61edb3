// Stand-in for MapLibre's native renderer (which cannot load on the JVM): the map, its style, camera and projection.
package org.maplibre.android.maps

import android.graphics.Bitmap
import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }

    val uiSettings = UiSettings()
    val projection = Projection(view, this)
    /** Left, top, right, bottom, in pixels. */
    val padding = IntArray(4)
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val styleGetters = mutableListOf<Style.OnStyleLoaded>()
    private var loading: Style? = null
    private var camera = CameraPosition.DEFAULT

    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveCamera(CameraUpdateFactory.newCameraPosition(value))

    /** The style once fully loaded, else null. */
    val style: Style? get() = loading?.takeIf { it.isFullyLoaded }

    /** Loads asynchronously, through the main looper; a later call supersedes an unfinished one. */
    @JvmOverloads
    fun setStyle(uri: String, callback: Style.OnStyleLoaded? = null) {
        val next = Style(uri)
        loading = next
        view.mainHandler.post {
            if (view.isDestroyed || loading !== next) return@post
            if (uri.isBlank()) return@post view.failListeners.toList().forEach { it.onDidFailLoadingMap("No style to load") }
            // Any non-blank URI succeeds, leaving the style with no sources, layers or images;
            // MapLibre would fetch and parse it, and would report its failures to the fail
            // listeners too.
            next.isFullyLoaded = true
            callback?.onStyleLoaded(next)
            styleGetters.toList().also { styleGetters.clear() }.forEach { it.onStyleLoaded(next) }
        }
    }

    /** Calls back at once when a style is loaded, else when the current one finishes loading. */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        style?.let(onStyleLoaded::onStyleLoaded) ?: styleGetters.add(onStyleLoaded)
    }

    // Transitions complete at once, so there is never one to cancel.
    fun moveCamera(update: CameraUpdate) = jump(update, OnCameraMoveStartedListener.REASON_API_ANIMATION)
    @JvmOverloads
    fun animateCamera(update: CameraUpdate, durationMs: Int = 300) = moveCamera(update)
    fun easeCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)
    fun cancelTransitions() = Unit

    /** Moves the content by the given pixels, as a drag does. */
    fun scrollBy(x: Float, y: Float) {
        val (cx, cy) = projection.center()
        camera = camera.copy(target = projection.fromScreenLocation(PointF(cx - x, cy - y)))
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) { intArrayOf(left, top, right, bottom).copyInto(padding) }

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }
    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners += listener }

    /** Point features of the visible layers' GeoJSON sources drawn within a finger's reach of the point, top layer first. */
    fun queryRenderedFeatures(coordinates: PointF, vararg layerIds: String): List<Feature> {
        // MapLibre hit-tests the drawn geometry of every type at the exact pixel, allowing for
        // circle and icon sizes; here lines, fills, non-GeoJSON sources and points beyond the
        // fixed reach never match.
        val style = style ?: return emptyList()
        val reach = HIT_RADIUS_DP * view.resources.displayMetrics.density
        return style.layers.asReversed().filter { (layerIds.isEmpty() || it.id in layerIds) && it.isVisible }.flatMap { layer ->
            style.getSourceAs<GeoJsonSource>(layer.sourceId)?.features.orEmpty().filter { feature ->
                val point = feature.geometry() as? Point ?: return@filter false
                val screen = projection.toScreenLocation(LatLng(point.latitude(), point.longitude()))
                hypot(screen.x - coordinates.x, screen.y - coordinates.y) <= reach && layer.draws(feature, style)
            }
        }
    }

    // What a user's touches would do: listeners are called in order until one consumes the event.
    fun performClick(point: LatLng) = clickListeners.toList().any { it.onMapClick(point) }
    fun performLongClick(point: LatLng) = longClickListeners.toList().any { it.onMapLongClick(point) }
    fun performPan(x: Float, y: Float) {
        moveStartedListeners.toList().forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE) }
        scrollBy(x, y)
    }

    /**
     * Only move-started listeners hear of the change; MapLibre also reports camera move and idle
     * events, which this stub does not have.
     */
    private fun jump(update: CameraUpdate, reason: Int) {
        val next = update.getCameraPosition(this) ?: return
        moveStartedListeners.toList().forEach { it.onCameraMoveStarted(reason) }
        camera = CameraPosition(
            next.target ?: camera.target,
            if (next.zoom < 0) camera.zoom else next.zoom.coerceIn(0.0, MAX_ZOOM),
            if (next.tilt < 0) camera.tilt else next.tilt.coerceIn(0.0, 60.0),
            if (next.bearing < 0) camera.bearing else next.bearing,
        )
    }

    companion object {
        const val MAX_ZOOM = 25.5
        private const val HIT_RADIUS_DP = 24f
    }
}

class UiSettings internal constructor() {
    /**
     * These settings are only stored; MapLibre shows or moves its compass, logo and attribution
     * views with them.
     */
    var isCompassEnabled = true
    /** Left, top, right, bottom, in pixels. */
    val logoMargins = IntArray(4)
    val attributionMargins = IntArray(4)
    val compassMargins = IntArray(4)

    fun setLogoMargins(left: Int, top: Int, right: Int, bottom: Int) { intArrayOf(left, top, right, bottom).copyInto(logoMargins) }
    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) { intArrayOf(left, top, right, bottom).copyInto(attributionMargins) }
    fun setCompassMargins(left: Int, top: Int, right: Int, bottom: Int) { intArrayOf(left, top, right, bottom).copyInto(compassMargins) }
}

/** Web Mercator over 512-pixel tiles, the camera target at the centre of the padded view, rotated by the bearing (tilt is not drawn). */
class Projection internal constructor(private val view: MapView, private val map: MapLibreMap) {
    internal val width get() = view.width.toFloat()
    internal val height get() = view.height.toFloat()
    internal val tileSize get() = 512.0 * view.resources.displayMetrics.density

    fun toScreenLocation(location: LatLng) = toScreenLocation(location, map.cameraPosition)
    fun fromScreenLocation(point: PointF) = fromScreenLocation(point, map.cameraPosition)

    internal fun toScreenLocation(location: LatLng, camera: CameraPosition): PointF {
        val scale = tileSize * 2.0.pow(camera.zoom)
        val (x, y) = world(location)
        val (tx, ty) = world(camera.target!!)
        val (cx, cy) = center()
        val angle = -camera.bearing * PI / 180
        val dx = (x - tx) * scale
        val dy = (y - ty) * scale
        return PointF(cx + (dx * cos(angle) - dy * sin(angle)).toFloat(), cy + (dx * sin(angle) + dy * cos(angle)).toFloat())
    }

    internal fun fromScreenLocation(point: PointF, camera: CameraPosition): LatLng {
        val scale = tileSize * 2.0.pow(camera.zoom)
        val (tx, ty) = world(camera.target!!)
        val (cx, cy) = center()
        val angle = camera.bearing * PI / 180
        val dx = (point.x - cx).toDouble()
        val dy = (point.y - cy).toDouble()
        return unworld(tx + (dx * cos(angle) - dy * sin(angle)) / scale, ty + (dx * sin(angle) + dy * cos(angle)) / scale)
    }

    internal fun center() = map.padding.let { (l, t, r, b) -> Pair(l + (width - l - r) / 2, t + (height - t - b) / 2) }

    /** The world at zoom 0 as the unit square, x east and y south. */
    internal fun world(location: LatLng): Pair<Double, Double> {
        val lat = location.latitude.coerceIn(-MAX_LAT, MAX_LAT) * PI / 180
        return Pair((location.longitude + 180) / 360, (1 - ln(tan(PI / 4 + lat / 2)) / PI) / 2)
    }

    internal fun unworld(x: Double, y: Double) = LatLng(atan(sinh(PI * (1 - 2 * y))) * 180 / PI, x * 360 - 180)

    private companion object {
        const val MAX_LAT = 85.051128779806604
    }
}

class Style internal constructor(val uri: String) {
    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    private val sourceMap = LinkedHashMap<String, Source>()
    private val layerMap = LinkedHashMap<String, Layer>()
    private val imageMap = HashMap<String, Bitmap>()
    var isFullyLoaded = false
        internal set
    val sources: List<Source> get() = sourceMap.values.toList()
    /** In drawing order, bottom first. */
    val layers: List<Layer> get() = layerMap.values.toList()

    /**
     * A taken id replaces the old source here, and likewise for layers; MapLibre throws
     * CannotAddSourceException or CannotAddLayerException instead.
     */
    fun addSource(source: Source) { sourceMap[source.id] = source }
    fun getSource(id: String) = sourceMap[id]
    inline fun <reified T : Source> getSourceAs(id: String) = getSource(id) as? T
    fun addLayer(layer: Layer) { layerMap[layer.id] = layer }
    fun getLayer(id: String) = layerMap[id]
    fun addImage(name: String, image: Bitmap) { imageMap[name] = image }
    fun getImage(id: String) = imageMap[id]
}
