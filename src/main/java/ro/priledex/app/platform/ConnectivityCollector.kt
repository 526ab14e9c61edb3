/*
 * Mirrors each connectivity value onto the service's connected field and into its published
 * runtime state.
 */
package ro.priledex.app.platform

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectivityCollector(
    private val service: NavigationService
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        with(service) {
            connected = value
            runtime.publish(runtime.state.value.copy(connected = value))
            // Only on reconnect are lastReports and lastShare zeroed, before maybeRecover runs.
            if (value) {
                lastReports = 0L
                lastShare = 0L
                maybeRecover()
            }
        }
    }
}
