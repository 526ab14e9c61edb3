package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ro.priledex.app.data.AppSettings

internal class SettingsCollector(private val model: NavViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // settingsLoaded turns true on the first emission and is never reset here.
        model.mutable.update { it.copy(settings = value, settingsLoaded = true) }
    }
}
