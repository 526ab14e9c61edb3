package ro.priledex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import ro.priledex.app.R
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.MappedPlace

internal suspend fun fetchChargers(vm: NavViewModel, point: GeoCoordinate, s: ScreenState, context: Context, chargers: MutableState<List<MappedPlace>>, note: MutableState<String?>, loading: MutableState<Boolean>) {
    // Loading is cleared on success and failure alike, and a cancellation is passed on. On failure
    // the chargers list keeps its old value and the note shows the exception message, which may be
    // null.
    try { val result = vm.api.charging(point.lat, point.lon, s.settings.vehicle.connector); chargers.value = result.places; note.value = if (result.places.isEmpty()) context.getString(R.string.no_compatible_chargers) else null } catch(e: CancellationException){ throw e } catch(e: Exception){ note.value=e.message } finally { loading.value=false }
}
