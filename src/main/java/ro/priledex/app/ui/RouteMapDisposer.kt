/*
 * Tears down the route map when its Compose effect leaves. It cancels the first animator, clears
 * the displayed point and fix, removes the lifecycle observer, and moves the MapView through
 * pause, stop and destroy. Finally it sets the map state to null.
 */
package ro.priledex.app.ui

import android.animation.ValueAnimator

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

private class RouteMapDisposer(
    private val animators: Array<ValueAnimator?>,
    private val displayedPosition: DisplayedPosition?,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: MapView,
    private val map: MutableState<MapLibreMap?>,
) : DisposableEffectResult {
    override fun dispose() {
        animators[0]?.cancel()
        displayedPosition?.apply {
            point = null
            fix = null
        }
        lifecycle.removeObserver(observer)
        // Pause and stop come before destroy, following the MapView lifecycle order.
        view.onPause()
        view.onStop()
        view.onDestroy()
        map.value = null
    }
}
