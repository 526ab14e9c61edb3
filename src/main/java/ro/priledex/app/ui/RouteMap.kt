/*
 * Hosts a MapLibre map view inside Compose and keeps it in step with the trip: route line, stops,
 * selected place, incident reports, traffic areas and the vehicle position. The map arrives
 * asynchronously through getMapAsync, and its style is then loaded. Only after the style callback
 * has added every source and layer does the ready flag turn true, and the data and camera effects
 * wait for that flag. Shared Compose state (map, ready, followVehicle, centeredOnVehicle, the
 * debounced bottom inset) ties those effects together. renderPosition draws each vehicle position,
 * including every animation frame, and while navigating and following it also moves the camera.
 */
package ro.priledex.app.ui

import android.animation.ValueAnimator
import android.os.SystemClock
import android.view.animation.LinearInterpolator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import ro.priledex.app.R
import ro.priledex.domain.AreaTrafficObservation
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.IncidentReport
import ro.priledex.domain.LocationObservation
import ro.priledex.domain.NavigationProgress
import ro.priledex.domain.Place
import ro.priledex.domain.RoutePlan
import ro.priledex.domain.TripStop
import ro.priledex.domain.canNavigateFrom
import ro.priledex.domain.drivingArrow
import ro.priledex.domain.interpolateBearing

/**
 * Changing recenterKey restores vehicle following. bottomInset is clamped and debounced before it
 * pads the camera. displayedPosition, when given, receives every drawn point and is cleared on
 * dispose.
 */
@Composable
internal fun RouteMap(
    modifier: Modifier,
    route: RoutePlan?,
    stops: List<TripStop>,
    selected: Place?,
    observation: LocationObservation?,
    active: Boolean,
    headingUp: Boolean,
    recenterKey: Int,
    onPoint: (GeoCoordinate) -> Unit,
    onError: () -> Unit,
    bottomInset: Int = 0,
    navigationProgress: NavigationProgress? = null,
    visible: Boolean = true,
    dark: Boolean = false,
    simulation: Boolean = false,
    displayedPosition: DisplayedPosition? = null,
    reports: List<IncidentReport> = emptyList(),
    onReport: (IncidentReport) -> Unit = {},
    traffic: List<AreaTrafficObservation> = emptyList()
) {
    val context = LocalContext.current
    // Reserved top band in pixels, reused for camera padding, route-fit padding and compass
    // margins.
    val topInset = with(LocalDensity.current) { 86.dp.roundToPx() }
    // Minimum map height that must stay uncovered between the top band and the bottom inset.
    val minimumVisibleMapPx = with(LocalDensity.current) { 96.dp.roundToPx() }
    // Updated by onSizeChanged on the AndroidView below and zero until the first measure, so until
    // then the inset clamps to 0.
    var mapHeight by remember { mutableIntStateOf(0) }
    // Read through updated state so the single long-lived snapshotFlow below sees new insets
    // without being restarted.
    val latestBottomInset by rememberUpdatedState(bottomInset)
    // Starts at 0 and is the only inset value the padding, route-fit and position effects read.
    var stableBottomInset by remember { mutableIntStateOf(0) }
    // Keep the requested inset within the measured map, debounced to avoid camera jitter
    LaunchedEffect(Unit) {
        snapshotFlow {
            // Upper bound is height minus top band minus minimum visible area, floored at 0.
            // Example at density 3: mapHeight 2000, topInset 258, minimum 288 gives a bound of
            // 1454, so a requested 1600 becomes 1454 and a negative request becomes 0.
            latestBottomInset.coerceIn(0, maxOf(mapHeight - topInset - minimumVisibleMapPx, 0))
        }
            .debounce(160L)
            .collect { stableBottomInset = it }
    }
    // Keyed on the geometry list, so the route feature and its bounds are rebuilt off the main
    // thread only when the geometry changes.
    val routeRendering by produceState<Pair<Feature, LatLngBounds>?>(null, route?.geometry) {
        // Clears the previous route's result first, so the old line is not shown while the new one
        // is computed.
        value = null
        val geometry = route?.geometry
        // Fewer than two points gives null, which empties the route source and skips the route-fit
        // effect.
        value = if (geometry != null && geometry.size >= 2) {
            withContext(Dispatchers.Default) { routeRendering(geometry) }
        } else {
            null
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // These updated states let the listeners registered once in getMapAsync call the newest
    // callbacks and read the newest reports and visibility.
    val currentOnPoint by rememberUpdatedState(onPoint)
    val currentOnError by rememberUpdatedState(onError)
    val currentVisible by rememberUpdatedState(visible)
    val currentReports by rememberUpdatedState(reports)
    val currentOnReport by rememberUpdatedState(onReport)
    // Single-slot holder for the running position animator. It is shared by the position effect
    // and onDispose and is not Compose state, so replacing it causes no recomposition.
    val animator = remember { arrayOfNulls<ValueAnimator>(1) }
    // Last drawn point and bearing, which are the starting values of the next animated hop.
    val drawn = remember { RenderedPosition() }
    // Created once per composition with onCreate(null). The observer below forwards start to stop,
    // and onDispose destroys the view.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    // Stays null until the async map callback runs, and effects keyed on it restart when it is
    // set.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // True only after a style has loaded and all custom sources and layers have been added. It is
    // reset on every style change.
    var ready by remember { mutableStateOf(false) }
    // Cleared by a user gesture or by fitting the route. Restored by the recenter effect or by the
    // auto-resume loop.
    var followVehicle by remember { mutableStateOf(true) }
    // Gates the one-time centering on the vehicle outside navigation.
    var centeredOnVehicle by remember { mutableStateOf(false) }
    var lastManualPanAt by remember { mutableLongStateOf(0L) }
    val currentObservation by rememberUpdatedState(observation)
    // After a manual pan, resume following once the vehicle is moving with a usable fix
    LaunchedEffect(active, followVehicle, lastManualPanAt) {
        // Runs only while navigating with following off. Because lastManualPanAt is a key, each
        // new pan restarts the wait.
        if (!active || followVehicle) return@LaunchedEffect
        // Polls every 250 ms. Example: with a pan at 10000 ms and a fix at 2 m/s, a check at 14000
        // ms fails the 5000 ms rule and a check at 15000 ms resumes following.
        delay(250)
        while (true) {
            val fix = currentObservation
            val now = SystemClock.elapsedRealtime()
            if (now - lastManualPanAt >= 5000L &&
                fix?.hasSpeed == true &&
                fix.speedMps >= 1.5f &&
                canNavigateFrom(fix, now)
            ) {
                // Stops any camera animation still running so the following camera takes over from
                // a still map.
                map?.cancelTransitions()
                followVehicle = true
                // Resetting centeredOnVehicle lets the position effect move the camera to the vehicle
                // once more when not navigating.
                centeredOnVehicle = false
                return@LaunchedEffect
            }
            delay(250)
        }
    }
    DisposableEffect(mapView, lifecycle) {
        // Only start, resume, pause and stop are forwarded. Create happens at construction and
        // destroy happens in onDispose.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Style or tile load failures go to the latest onError.
        mapView.addOnDidFailLoadingMapListener { currentOnError() }
        mapView.getMapAsync { mapLibreMap ->
            map = mapLibreMap
            mapLibreMap.uiSettings.isCompassEnabled = false
            // Fixed starting camera at zoom 11, shown until a fix or a selection moves it.
            mapLibreMap.cameraPosition = CameraPosition.Builder()
                .target(LatLng(44.4268, 26.1025))
                .zoom(11.0)
                .build()
            // Long press reports the coordinate only while the map is visible, but always consumes
            // the event.
            mapLibreMap.addOnMapLongClickListener { point ->
                if (currentVisible) currentOnPoint(GeoCoordinate(point.latitude, point.longitude))
                true
            }
            // Tap hit-tests only the report symbol layer. It returns true when a report with that
            // id is still in the latest list, and false otherwise so other click handling can
            // proceed.
            mapLibreMap.addOnMapClickListener { point ->
                val screenPoint = mapLibreMap.projection.toScreenLocation(point)
                val reportId = mapLibreMap
                    .queryRenderedFeatures(screenPoint, "report-points")
                    .firstOrNull()
                    ?.getStringProperty("reportId")
                val report = reportId?.let { id -> currentReports.firstOrNull { it.id == id } }
                if (report != null) {
                    currentOnReport(report)
                    true
                } else {
                    false
                }
            }
            // Only gesture-started moves disable following. Camera moves made by this code do not
            // count as panning.
            mapLibreMap.addOnCameraMoveStartedListener { reason ->
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    lastManualPanAt = SystemClock.elapsedRealtime()
                    followVehicle = false
                }
            }
        }
        // The animator is cancelled first so no frame calls renderPosition after the map view has
        // been destroyed. The map is nulled last so no effect can reach a destroyed map.
        onDispose {
            animator[0]?.cancel(); animator[0] = null
            displayedPosition?.fix = null; displayedPosition?.simulation = false
            lifecycle.removeObserver(observer); mapView.onPause(); mapView.onStop(); mapView.onDestroy(); map = null
        }
    }
    // Re-runs when the map appears or the theme changes. setStyle replaces the style, so every
    // custom source and layer is added again in its callback.
    LaunchedEffect(map, dark) {
        val current = map ?: return@LaunchedEffect
        // Lowered before the style swap so the data effects pause until the new style is
        // populated.
        ready = false
        val styleUrl = if (dark) {
            "https://tiles.openfreemap.org/styles/dark"
        } else {
            "https://tiles.openfreemap.org/styles/positron"
        }
        current.setStyle(styleUrl) { style ->
            if (dark) {
                // Building colours are overridden only in the dark style, and only if that layer
                // exists. The one-way arrow layers below are rotated with the map in both styles.
                style.getLayer("building")?.setProperties(
                    PropertyFactory.fillColor("#252B33"),
                    PropertyFactory.fillOutlineColor("#343C46")
                )
            }
            (style.getLayer("road_oneway") as? SymbolLayer)?.setProperties(
                PropertyFactory.iconRotate(90f),
                PropertyFactory.iconKeepUpright(false),
                PropertyFactory.iconRotationAlignment("map")
            )
            (style.getLayer("road_oneway_opposite") as? SymbolLayer)?.setProperties(
                PropertyFactory.iconRotate(270f),
                PropertyFactory.iconKeepUpright(false),
                PropertyFactory.iconRotationAlignment("map")
            )
            // Custom sources start empty and are filled by the effects once ready is true.
            style.addSource(GeoJsonSource("reports", FeatureCollection.fromFeatures(emptyArray())))
            style.addSource(GeoJsonSource("traffic-observations", FeatureCollection.fromFeatures(emptyArray())))
            // Layers draw in the order they are added: traffic areas, report icons, route casing,
            // route line, stops, position dot, arrow outline, then arrow fill on top.
            style.addLayer(
                CircleLayer("traffic-areas", "traffic-observations").withProperties(
                    PropertyFactory.circleRadius(20f),
                    PropertyFactory.circleOpacity(0.35f),
                    PropertyFactory.circleColor("#e8a124")
                )
            )
            // Each category is registered as an image named "alert-" plus the category, which the
            // report layer builds from the feature's category property. Categories outside this
            // list have no registered image.
            listOf(
                "traffic" to R.drawable.alert_traffic,
                "crash" to R.drawable.alert_crash,
                "hazard" to R.drawable.alert_hazard,
                "police" to R.drawable.alert_police,
                "closure" to R.drawable.alert_closure,
                "speed_camera" to R.drawable.alert_camera,
                "speed_bump" to R.drawable.alert_bump
            ).forEach { (category, resource) ->
                style.addImage("alert-$category", ContextCompat.getDrawable(context, resource)!!.toBitmap().apply {
                    // The bitmap is tagged with the screen density before it is registered as a
                    // map image.
                    density = context.resources.displayMetrics.densityDpi
                })
            }
            // Overlap and placement checks are disabled so every report icon shows even when icons
            // crowd. The bottom anchor puts the icon's lower edge on the point.
            style.addLayer(
                SymbolLayer("report-points", "reports").withProperties(
                    PropertyFactory.iconImage(
                        Expression.concat(Expression.literal("alert-"), Expression.get("category"))
                    ),
                    PropertyFactory.iconAnchor("bottom"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconRotationAlignment("viewport"),
                    PropertyFactory.iconPitchAlignment("viewport"),
                    PropertyFactory.iconSize(1f)
                )
            )
            // The route is drawn twice from one source: the wider casing under the 6 px blue line
            // leaves a 2 px border on each side.
            style.addSource(GeoJsonSource("route", FeatureCollection.fromFeatures(emptyArray())))
            style.addLayer(
                LineLayer("route-casing", "route").withProperties(
                    PropertyFactory.lineColor(if (dark) "#172A43" else "#FFFFFF"),
                    PropertyFactory.lineWidth(10f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round")
                )
            )
            style.addLayer(
                LineLayer("route-line", "route").withProperties(
                    PropertyFactory.lineColor("#007AFF"),
                    PropertyFactory.lineWidth(6f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round")
                )
            )
            style.addSource(GeoJsonSource("stops", FeatureCollection.fromFeatures(emptyArray())))
            style.addLayer(
                CircleLayer("stop-points", "stops").withProperties(
                    PropertyFactory.circleColor("#FF6259"),
                    PropertyFactory.circleRadius(8f),
                    PropertyFactory.circleStrokeWidth(3f),
                    PropertyFactory.circleStrokeColor("#FFFFFF")
                )
            )
            // The dot marks the position outside navigation, and the arrow polygon marks it during
            // navigation. renderPosition switches between them.
            style.addSource(GeoJsonSource("position", FeatureCollection.fromFeatures(emptyArray())))
            style.addLayer(
                CircleLayer("position-dot", "position").withProperties(
                    PropertyFactory.circleColor("#2868D7"),
                    PropertyFactory.circleRadius(9f),
                    PropertyFactory.circleStrokeWidth(3f),
                    PropertyFactory.circleStrokeColor("#FFFFFF")
                )
            )
            style.addSource(GeoJsonSource("position-arrow", FeatureCollection.fromFeatures(emptyArray())))
            style.addLayer(
                LineLayer("position-arrow-outline", "position-arrow").withProperties(
                    PropertyFactory.lineColor("#FFFFFF"),
                    PropertyFactory.lineWidth(6f),
                    PropertyFactory.lineJoin("round")
                )
            )
            // Added after the outline, so the fill covers the inner half of the 6 px line and only
            // its outer half shows as a border.
            style.addLayer(
                FillLayer("position-arrow-fill", "position-arrow").withProperties(
                    PropertyFactory.fillColor("#007AFF")
                )
            )
            // Set last, so effects keyed on ready run only against a fully built style.
            ready = true
        }
    }
    // Runs again when the reports list changes or the style reloads.
    LaunchedEffect(ready, reports) {
        val current = map
        if (!ready || current == null) return@LaunchedEffect
        current.getStyle { style ->
            val currentTime = System.currentTimeMillis()
            // Expiry is checked only when this effect runs, so a report that expires later stays
            // drawn until the list or the style changes.
            val features = reports.filter { it.expiresAtMillis > currentTime }.map { report ->
                Feature.fromGeometry(
                    Point.fromLngLat(report.coordinate.lon, report.coordinate.lat)
                ).apply {
                    addStringProperty("reportId", report.id)
                    addStringProperty("category", report.category)
                }
            }
            style.getSourceAs<GeoJsonSource>("reports")
                ?.setGeoJson(FeatureCollection.fromFeatures(features))
        }
    }
    // While the map is hidden nothing is written, so the source keeps its old data until visible
    // returns true.
    LaunchedEffect(ready, traffic, visible) {
        val current = map
        if (!ready || !visible || current == null) return@LaunchedEffect
        current.getStyle { style ->
            val now = System.currentTimeMillis()
            style.getSourceAs<GeoJsonSource>("traffic-observations")?.setGeoJson(
                FeatureCollection.fromFeatures(
                    traffic.filter { now - it.observedAtMillis < 120_000L }
                        .map {
                            Feature.fromGeometry(Point.fromLngLat(it.coordinate.lon, it.coordinate.lat))
                        }
                )
            )
        }
    }
    // Pushes the route line and stop markers. It does nothing while hidden and repeats once the
    // map is visible again.
    LaunchedEffect(ready, routeRendering, stops, selected, visible, active) {
        val current = map
        if (ready && visible) {
            current?.getStyle { style ->
                val routeSource = style.getSourceAs<GeoJsonSource>("route")
                val line = routeRendering?.first
                if (line != null) {
                    routeSource?.setGeoJson(line)
                } else {
                    routeSource?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
                }
                // With a route, every stop after the first gets a marker, and the selected place
                // is always appended. Example: stops A, B, C plus selected P gives markers B, C,
                // P.
                val stopCoordinates = (if (route != null) stops.drop(1).map { it.waypoint.coordinate } else emptyList()) +
                    listOfNotNull(selected?.coordinate)
                style.getSourceAs<GeoJsonSource>("stops")?.setGeoJson(
                    FeatureCollection.fromFeatures(
                        stopCoordinates.map { Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)) }
                    )
                )
            }
            // Outside navigation the camera flies to the selected place at zoom 14 whenever these
            // keys change.
            if (!active && selected != null) {
                current?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(selected.coordinate.lat, selected.coordinate.lon), 14.0))
            }
        }
    }
    // Applies padding so the camera centres the visible area between the top band and the bottom
    // inset.
    LaunchedEffect(ready, stableBottomInset, active, headingUp, visible) {
        val current = map
        if (ready && visible && current != null) {
            val availableMapHeight = maxOf(mapView.height - stableBottomInset - topInset, 0)
            // In heading-up navigation, 35% of the free height is added to the top padding to push
            // the vehicle down. Example: height 2000, inset 600, top 258 gives free height 1142,
            // offset 399 and top padding 657.
            val projectedVehicleOffset = if (active && headingUp) (availableMapHeight * 0.35).toInt() else 0
            current.setPadding(0, topInset + projectedVehicleOffset, 0, stableBottomInset)
            // Logo and attribution sit 12 px above the bottom inset. The attribution also starts
            // 96 dp from the left edge.
            current.uiSettings.setLogoMargins(16, 0, 0, stableBottomInset + 12)
            current.uiSettings.setAttributionMargins(
                with(Density(context.resources.displayMetrics.density)) { 96.dp.roundToPx() },
                0, 0, stableBottomInset + 12
            )
            current.uiSettings.setCompassMargins(0, topInset, 16, 0)
        }
    }
    // Outside navigation, fits the whole route between the top band and the bottom inset with 40
    // px of extra margin.
    LaunchedEffect(ready, routeRendering, stableBottomInset, visible, active) {
        val bounds = routeRendering?.second
        val current = map
        if (ready && visible && !active && bounds != null) {
            current?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    60, topInset + 40,
                    60, stableBottomInset + 40
                )
            )
            // Turned off so the position effect does not pull the camera back to the vehicle after
            // the fit.
            followVehicle = false
        }
    }
    // Runs on the first composition and on every change of recenterKey or active: it restores
    // following and re-arms the one-time centering.
    LaunchedEffect(recenterKey, active) { map?.cancelTransitions(); followVehicle = true; centeredOnVehicle = false }
    LaunchedEffect(ready, observation, followVehicle, headingUp, active, stableBottomInset, navigationProgress?.courseDegrees, visible) {
        // The previous animation is cancelled before anything else, so early returns also stop it
        // and two animators never write the position at once.
        animator[0]?.cancel()
        val fix = observation ?: return@LaunchedEffect
        if (!ready || !visible) return@LaunchedEffect
        // During navigation the snapped point and course from progress are preferred, with the raw
        // fix as the fallback.
        val target = (if (active) navigationProgress?.snapped else null) ?: fix.coordinate
        val course = if (active) navigationProgress?.courseDegrees ?: fix.bearing else fix.bearing
        val currentMap = map ?: return@LaunchedEffect
        val previous = drawn.point
        // Animate short hops smoothly; jumps or unreliable fixes are drawn directly
        if (active && previous != null && ro.priledex.domain.Geometry.distance(previous, target) < 150.0 &&
            canNavigateFrom(fix, SystemClock.elapsedRealtime())
        ) {
            // A hop is animated only while navigating, from a previously drawn point, closer than
            // 150 by Geometry.distance, with a fix that canNavigateFrom accepts. It lasts 100 ms
            // in simulation and 700 ms otherwise.
            val startBearing = drawn.bearing
            animator[0] = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = if (simulation) 100L else 700L
                interpolator = LinearInterpolator()
                addUpdateListener {
                    // Linear progress from 0 to 1. At t = 0.5 the point sits halfway between the
                    // two positions and the bearing is interpolateBearing at 0.5. followVehicle is
                    // the value captured when the animator started.
                    val t = it.animatedValue as Float
                    renderPosition(
                        drawn, displayedPosition, currentMap, active, fix, headingUp, simulation, followVehicle,
                        GeoCoordinate(
                            previous.lat + (target.lat - previous.lat) * t,
                            previous.lon + (target.lon - previous.lon) * t
                        ),
                        interpolateBearing(startBearing, course, t)
                    )
                }
                start()
            }
        } else {
            // A first fix, a jump, an unreliable fix or any update outside navigation is drawn
            // directly.
            renderPosition(drawn, displayedPosition, currentMap, active, fix, headingUp, simulation, followVehicle, target, course)
        }
        // Outside navigation the camera centres on the vehicle only on the first run after
        // centeredOnVehicle is reset. Later fixes move just the marker.
        if (followVehicle && !active && !centeredOnVehicle) {
            // One 400 ms north-up, untilted move to zoom 14.
            currentMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(LatLng(target.lat, target.lon))
                        .zoom(14.0)
                        .bearing(0.0)
                        .tilt(0.0)
                        .build()
                ),
                400
            )
        }
        // Set after every run, so a later centering outside navigation needs the recenter effect
        // or the auto-resume loop to reset it.
        centeredOnVehicle = true
    }
    // The factory returns the remembered view, so recomposition reuses the same map.
    AndroidView(
        factory = { mapView },
        modifier = modifier.onSizeChanged { mapHeight = it.height }
    )
}

/**
 * Called once per direct update and once per animation frame. It records the point, redraws the
 * marker and, while navigating and following, moves the camera at once instead of animating it.
 */
private fun renderPosition(
    drawn: RenderedPosition,
    displayedPosition: DisplayedPosition?,
    currentMap: MapLibreMap,
    active: Boolean,
    fix: LocationObservation,
    headingUp: Boolean,
    simulation: Boolean,
    followVehicle: Boolean,
    point: GeoCoordinate,
    bearing: Float
) {
    // Recorded on every call, frames included, so an interrupted animation restarts from the last
    // frame that was drawn.
    drawn.point = point
    drawn.bearing = bearing
    displayedPosition?.point = point
    displayedPosition?.fix = fix
    displayedPosition?.simulation = simulation
    currentMap.getStyle { style ->
        style.getSourceAs<GeoJsonSource>("position")
            ?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(point.lon, point.lat)))
        // The dot is hidden during navigation, and the arrow source is emptied outside it.
        style.getLayer("position-dot")
            ?.setProperties(PropertyFactory.visibility(if (active) "none" else "visible"))
        style.getSourceAs<GeoJsonSource>("position-arrow")?.setGeoJson(
            if (active) {
                FeatureCollection.fromFeature(
                    Feature.fromGeometry(
                        Polygon.fromLngLats(
                            listOf(drivingArrow(point, bearing).map { Point.fromLngLat(it.lon, it.lat) })
                        )
                    )
                )
            } else {
                FeatureCollection.fromFeatures(emptyArray())
            }
        )
        // The arrow is fully opaque only when canNavigateFrom accepts the fix, and drawn at 0.45
        // opacity otherwise.
        style.getLayer("position-arrow-fill")?.setProperties(
            PropertyFactory.fillOpacity(if (canNavigateFrom(fix, SystemClock.elapsedRealtime())) 1f else 0.45f)
        )
    }
    // Only this path moves the camera during navigation, so turning following off leaves the
    // camera where the user panned it.
    if (followVehicle && active) {
        currentMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(point.lat, point.lon))
                    .zoom(
                        when {
                            // Zoom falls as speed rises: above 25 gives 15.8, above 14 gives 16.4,
                            // otherwise 17. Example: speedMps 20 gives 16.4.
                            fix.speedMps > 25f -> 15.8
                            fix.speedMps > 14f -> 16.4
                            else -> 17.0
                        }
                    )
                    .bearing(if (headingUp) bearing.toDouble() else 0.0)
                    .tilt(if (headingUp) 55.0 else 0.0)
                    .build()
            )
        )
    }
}
