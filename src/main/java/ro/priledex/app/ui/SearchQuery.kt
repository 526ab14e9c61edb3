/*
 * Runs one place search for a query and writes its progress and outcome into the model's shared
 * state. It marks the state as searching and waits, then reads the query as a coordinate or asks
 * the API, and records either results or an error.
 */
package ro.priledex.app.ui

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

import ro.priledex.domain.Place

internal class SearchQuery(private val model: NavViewModel) {
    suspend fun run(query: String) {
        // A query under two characters, such as "a", resets results without searching.
        if (query.length < 2) {
            model.mutable.update { it.copy(results = emptyList(), searching = false, searched = false) }
            return
        }
        model.mutable.update { it.copy(searching = true, searched = false, error = null) }
        // Cancelling during this 450 ms wait stops the run before any lookup.
        delay(450)
        try {
            val coordinate = parseCoordinate(query)
            val results =
                if (coordinate != null) {
                    listOf(Place(id = "coordinate:$query", name = query, coordinate = coordinate))
                } else {
                    model.api.search(
                        query,
                        if (Locale.getDefault().language == "ro") "ro" else "en",
                        model.state.value.location?.coordinate?.lat,
                        model.state.value.location?.coordinate?.lon,
                    ).places
                }
            model.mutable.update { it.copy(results = results, searching = false, searched = true) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not recorded as a search error.
            throw e
        } catch (e: Exception) {
            model.mutable.update {
                it.copy(results = emptyList(), searching = false, searched = true, error = model.errorText(e))
            }
        }
    }
}
