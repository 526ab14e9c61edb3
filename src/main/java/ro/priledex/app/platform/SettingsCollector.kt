/*
 * Copies the alert sound, mapped hazards and traffic contribution settings from each emitted
 * settings value onto the service's fields.
 */
package ro.priledex.app.platform

import kotlinx.coroutines.flow.FlowCollector
import ro.priledex.app.data.AppSettings

internal class SettingsCollector(
    private val service: NavigationService
) : FlowCollector<AppSettings> {

    override suspend fun emit(value: AppSettings) {
        with(service) {
            alertSound = value.alertSound
            mappedHazards = value.mappedHazards
            contributeTraffic = value.trafficContribution
        }
    }
}
