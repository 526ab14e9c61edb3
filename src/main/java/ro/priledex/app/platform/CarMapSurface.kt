/*
 * Draws a MapLibre map onto a car head-unit surface by creating a virtual display over that
 * surface and showing a Presentation whose content is a MapView. Once the style loads, it adds a
 * route-line source and a position-dot source, and update pushes each RuntimeState into them and
 * moves the camera to the current point. Scroll and scale gestures on the surface become map pans
 * and zooms. close tears everything down in the reverse order of creation, and it runs both before
 * a new surface is used and when the surface is destroyed.
 */
package ro.priledex.app.platform

import android.app.Presentation
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.view.ViewGroup
import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

internal class CarMapSurface(val context: CarContext) : SurfaceCallback {
    private var display: VirtualDisplay? = null
    private var presentation: Presentation? = null
    var view: MapView? = null
    var map: MapLibreMap? = null
    var state: RuntimeState = RuntimeState()
    private var routeId: String? = null

    override fun onSurfaceAvailable(container: SurfaceContainer) {
        // Releases any earlier display, presentation and map first, so a new surface never leaves
        // a second virtual display running.
        close()
        // If the container has no surface, nothing is built and map stays null, so later update
        // calls only store their state.
        val surface = container.surface ?: return
        val manager = context.getSystemService(DisplayManager::class.java)
        display = manager.createVirtualDisplay(
            "PrileDex car map", container.width, container.height, container.dpi, surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
        )
        val virtualDisplay = display?.display ?: return
        presentation = object : Presentation(context, virtualDisplay) {
            override fun onCreate(savedInstanceState: android.os.Bundle?) {
                super.onCreate(savedInstanceState)
                // No activity owns this view, so its lifecycle is driven by hand here, and close
                // runs the matching pause, stop and destroy calls.
                val mapView = MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(true))
                view = mapView
                setContentView(mapView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                mapView.onCreate(null)
                mapView.onStart()
                mapView.onResume()
                mapView.getMapAsync { m ->
                    map = m
                    // The style is chosen once, when the map is created, from the car's dark-mode
                    // setting.
                    val style = if (this@CarMapSurface.context.isDarkMode) "https://tiles.openfreemap.org/styles/dark" else "https://tiles.openfreemap.org/styles/positron"
                    m.setStyle(style) { loaded ->
                        loaded.addSource(GeoJsonSource("car-route"))
                        loaded.addSource(GeoJsonSource("car-position"))
                        loaded.addLayer(LineLayer("car-route-line", "car-route").withProperties(PropertyFactory.lineColor("#087cff"), PropertyFactory.lineWidth(7f)))
                        loaded.addLayer(CircleLayer("car-position-dot", "car-position").withProperties(PropertyFactory.circleRadius(9f), PropertyFactory.circleColor("#087cff"), PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(3f)))
                        // The route source exists only now, so the current route must be drawn again
                        routeId = null
                        update(state)
                    }
                }
            }
        }
        presentation?.show()
    }

    fun update(value: RuntimeState) {
        state = value
        // Until the style callback has run, the state is only kept; that callback then replays it.
        val map = map ?: return
        val session = value.session
        // The route line is rebuilt only when the route id changes, so progress updates on the
        // same route reuse the drawn line. A null session writes an empty collection, which clears
        // the line.
        if (routeId != session?.route?.id) {
            routeId = session?.route?.id
            map.style?.getSourceAs<GeoJsonSource>("car-route")?.setGeoJson(
                if (session == null) FeatureCollection.fromFeatures(emptyArray<Feature>())
                else FeatureCollection.fromFeature(Feature.fromGeometry(LineString.fromLngLats(session.route.geometry.map { Point.fromLngLat(it.lon, it.lat) })))
            )
        }
        // The marker position falls back from the snapped point to the raw fix, then to the
        // route's first point. If all are missing, the marker and camera stay where they are.
        val point = value.progress?.snapped ?: value.progress?.raw?.coordinate ?: session?.route?.geometry?.firstOrNull()
        point?.let {
            map.style?.getSourceAs<GeoJsonSource>("car-position")?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)))
            // LatLng takes latitude first, while Point takes longitude first. The bearing follows
            // the course and is 0 when there is no progress.
            val position = CameraPosition.Builder().target(LatLng(it.lat, it.lon)).zoom(16.0).tilt(45.0).bearing(value.progress?.courseDegrees?.toDouble() ?: 0.0).build()
            map.easeCamera(CameraUpdateFactory.newCameraPosition(position), 800)
        }
    }

    /**
     * The surface's scroll distances are passed to the map with their sign flipped.
     */
    override fun onScroll(distanceX: Float, distanceY: Float) { map?.scrollBy(-distanceX, -distanceY) }
    /**
     * The zoom change is log2 of the scale factor: a factor of 2 gives +1, 0.5 gives -1, and 1
     * leaves the zoom unchanged.
     */
    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) { map?.moveCamera(CameraUpdateFactory.zoomBy(Math.log(scaleFactor.toDouble()) / Math.log(2.0))) }
    override fun onSurfaceDestroyed(container: SurfaceContainer) = close()

    fun close() {
        // Clearing map first means any update during or after teardown only stores its state.
        map = null
        routeId = null
        view?.onPause(); view?.onStop(); view?.onDestroy(); view = null
        presentation?.dismiss(); presentation = null
        display?.release(); display = null
    }
}
