/*
 * Fetches traffic observations around one coordinate and writes them to Compose state. It sets a
 * note when the result is empty or the call fails, and always clears the loading flag.
 */
package ro.priledex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.coroutines.cancellation.CancellationException

import ro.priledex.app.R
import ro.priledex.domain.AreaTrafficObservation
import ro.priledex.domain.GeoCoordinate

internal suspend fun trafficLookup(vm: NavViewModel, p: GeoCoordinate, context: Context, observations: MutableState<List<AreaTrafficObservation>>, note: MutableState<String?>, loading: MutableState<Boolean>) {
    try {
                val result = vm.api.traffic(p.lat, p.lon)
                observations.value = result.observations
                note.value = if (observations.value.isEmpty()) context.getString(R.string.no_traffic_observations) else null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not shown as an error note, and the finally
                // block still clears loading.
                throw e
            } catch (e: Exception) {
                note.value = e.message
            } finally {
                loading.value = false
            }
}
