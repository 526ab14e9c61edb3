/*
 * Shows a car-screen search box whose typed text triggers a delayed place search, listing up to
 * six matches that call the selected callback when tapped. Each keystroke cancels the previous
 * job, and the job flips the loading flag and calls invalidate. The host then asks for
 * onGetTemplate again, which rebuilds the template from the current results and loading values.
 */
package ro.priledex.app.platform

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ro.priledex.app.data.NavApi
import ro.priledex.domain.Place

class CarSearchScreen(
    context: CarContext,
    private val api: NavApi,
    private val selected: (Place) -> Unit,
) : Screen(context) {
    /**
     * SupervisorJob keeps one failed search from cancelling the whole scope, and the main
     * dispatcher keeps results and loading written on the same thread that reads them in
     * onGetTemplate.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var results: List<Place> = emptyList()
    private var loading = false
    private var job: Job? = null

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Cancelling the scope on destroy stops any pending delay or in-flight search once the
            // screen is gone.
            override fun onDestroy(owner: LifecycleOwner) = scope.cancel()
        })
    }

    override fun onGetTemplate(): Template {
        val rows = ItemList.Builder()
        results.take(6).forEach { place ->
            rows.addItem(
                Row.Builder()
                    .setTitle(place.name)
                    .addText(place.address)
                    .setOnClickListener { selected(place) }
                    .build(),
            )
        }
        return SearchTemplate.Builder(object : SearchTemplate.SearchCallback {
            override fun onSearchTextChanged(searchText: String) {
                // Cancelling first means every keystroke drops the pending search, even one that
                // leaves fewer than two characters; the short-text return then leaves the previous
                // results on screen.
                job?.cancel()
                if (searchText.length < 2) return
                // Debounce typing before querying the API
                job = scope.launch {
                    delay(400)
                    loading = true
                    invalidate()
                    // Any failure but a cancellation clears the list, and the finally block always
                    // ends the loading state.
                    try {
                        results = api.search(searchText, "en").places
                    } catch (e: CancellationException) {
                        // Rethrowing keeps a superseded search from wiping the results, while its
                        // finally block still clears loading.
                        throw e
                    } catch (e: Exception) {
                        results = emptyList()
                    } finally {
                        loading = false
                        invalidate()
                    }
                }
            }
        }).setHeaderAction(Action.BACK)
            .setLoading(loading)
            .apply { if (!loading) setItemList(rows.build()) }
            .build()
    }
}
