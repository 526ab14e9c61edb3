package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NetworkCollector(private val model: NavViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.networkAvailable = value
        // Losing connectivity also clears the busy flag of a route request; regaining it does not
        // restart the request.
        if (!value) {
            model.mutable.update {
                it.copy(busy = false)
            }
        }
    }
}
