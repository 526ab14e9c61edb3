/*
 * Turns Android location updates into a flow of LocationObservation values. Collecting it checks
 * permission, then registers the Play services fused client when available and every usable
 * platform provider. All of them feed one emit routine, which drops stale fixes and lets
 * shouldUseLocation decide whether a fix replaces the last one sent. Every registration is removed
 * when the collector cancels. The permission and enabled checks are public so callers can query
 * them before collecting.
 */
package ro.priledex.app.platform

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.LocationObservation
import ro.priledex.domain.shouldUseLocation

@Singleton
class LocationSource @Inject constructor(@ApplicationContext private val context: Context) {
  private val manager = context.getSystemService(LocationManager::class.java)

  /**
   * True only when fine location is granted; observations() adds the GPS provider only in that
   * case.
   */
  fun precise() = ContextCompat.checkSelfPermission(
    context,
    Manifest.permission.ACCESS_FINE_LOCATION
  ) == PackageManager.PERMISSION_GRANTED

  /**
   * Fine or coarse permission is enough; without either, observations() fails at once instead of
   * registering anything.
   */
  fun allowed() = precise() || ContextCompat.checkSelfPermission(
    context,
    Manifest.permission.ACCESS_COARSE_LOCATION
  ) == PackageManager.PERMISSION_GRANTED

  fun enabled() = LocationManagerCompat.isLocationEnabled(manager)

  /**
   * The lint warning is suppressed because allowed() is checked first and every request call
   * catches SecurityException itself.
   */
  @SuppressLint("MissingPermission")
  fun observations(forNavigation: Boolean = true): Flow<LocationObservation> = callbackFlow {
    if (!allowed()) {
      close(SecurityException("Location permission required"))
      return@callbackFlow
    }
    // Fixes older than 15 s (navigation) or 15 min are dropped; the same limit is passed to the
    // fused request as its max update age.
    val maxAge = if (forNavigation) 15_000L else 900_000L
    // The lock makes reading and replacing latest one step across callbacks from both the fused
    // client and the platform listener.
    var latest: LocationObservation? = null
    val lock = Any()

    fun emit(location: Location) {
      // Age is in milliseconds on the elapsedRealtime clock, e.g. now 100_000 and a fix at 90_000
      // gives 10_000, kept for navigation; a negative age is rejected as well.
      val age = now() - location.elapsedRealtimeNanos / 1_000_000
      if (age !in 0..maxAge) return
      // A missing accuracy becomes infinity, so any measured fix reads as more accurate; missing
      // speed and bearing become 0, and hasSpeed tells a real zero apart.
      val observation = LocationObservation(
        coordinate = GeoCoordinate(location.latitude, location.longitude),
        accuracyMeters = if (location.hasAccuracy()) location.accuracy else Float.POSITIVE_INFINITY,
        speedMps = if (location.hasSpeed()) location.speed else 0f,
        bearing = if (location.hasBearing()) location.bearing else 0f,
        elapsedMillis = location.elapsedRealtimeNanos / 1_000_000,
        hasSpeed = location.hasSpeed()
      )
      synchronized(lock) {
        if (shouldUseLocation(latest, observation, now())) {
          latest = observation
          // trySend is used because the platform callbacks cannot suspend.
          trySend(observation)
        }
      }
    }

    // Only location changes matter; provider state events are ignored.
    val localListener = object : LocationListener {
      override fun onLocationChanged(location: Location) = emit(location)
      override fun onProviderEnabled(provider: String) = Unit
      override fun onProviderDisabled(provider: String) = Unit
      @Deprecated("Deprecated by Android")
      override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }
    // Null when Play services is not reported as available, leaving the platform providers as the
    // only source.
    val fused = GoogleApiAvailability.getInstance()
      .takeIf { it.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS }
      ?.let { LocationServices.getFusedLocationProviderClient(context) }
    val fusedCallback = object : LocationCallback() {
      override fun onLocationResult(result: LocationResult) {
        result.locations.forEach(::emit)
      }
    }
    if (fused != null) {
      try {
        // The cached fused fix goes through emit too, so it still has to pass the age window and
        // shouldUseLocation.
        fused.lastLocation.addOnSuccessListener { location -> location?.let(::emit) }
        val priority = if (forNavigation) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
        // Updates come every 1 s for navigation or 3 s otherwise, never faster than 1 s;
        // setWaitForAccurateLocation(false) stops the first updates from being held back for
        // accuracy.
        val request = LocationRequest.Builder(priority, if (forNavigation) 1_000L else 3_000L)
          .setMinUpdateIntervalMillis(1_000L)
          .setWaitForAccurateLocation(false)
          .setMaxUpdateAgeMillis(maxAge)
          .build()
        fused.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper())
      } catch (_: SecurityException) {
        // Fused updates are optional; the platform providers below still run.
      }
    }
    // Each provider is added only if the device lists it, and GPS also needs fine permission.
    val providers = buildList {
      if (LocationManager.GPS_PROVIDER in manager.allProviders && precise()) {
        add(LocationManager.GPS_PROVIDER)
      }
      if (LocationManager.NETWORK_PROVIDER in manager.allProviders) {
        add(LocationManager.NETWORK_PROVIDER)
      }
      if (LocationManager.PASSIVE_PROVIDER in manager.allProviders) {
        add(LocationManager.PASSIVE_PROVIDER)
      }
    }
    // Each provider is registered on its own, so a provider that throws is skipped without
    // stopping the others.
    providers.forEach { provider ->
      try {
        manager.requestLocationUpdates(
          provider,
          if (forNavigation) 1_000L else 3_000L,
          0f,
          localListener,
          Looper.getMainLooper()
        )
      } catch (_: SecurityException) {
        return@forEach
      } catch (_: IllegalArgumentException) {
        return@forEach
      }
      try {
        // The provider's cached fix is replayed only after its listener registered, and only
        // inside the same age window.
        manager.getLastKnownLocation(provider)
          ?.takeIf { now() - it.elapsedRealtimeNanos / 1_000_000 in 0..maxAge }
          ?.let(localListener::onLocationChanged)
      } catch (_: SecurityException) {
        // The live listener registered above keeps running without the last fix.
      } catch (_: IllegalArgumentException) {
        // The live listener registered above keeps running without the last fix.
      }
    }
    // Keeps the flow open until the collector cancels, then unregisters both the platform listener
    // and the fused callback.
    awaitClose {
      manager.removeUpdates(localListener)
      fused?.removeLocationUpdates(fusedCallback)
    }
  }.flowOn(Dispatchers.IO)

  /**
   * Uses the same monotonic clock as Location.elapsedRealtimeNanos, so ages are not affected by
   * wall-clock changes.
   */
  fun now() = SystemClock.elapsedRealtime()
}
