/*
 * Reports the storage error string through the model whenever the settings flow fails, whatever
 * the exception.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector

import ro.priledex.app.R
import ro.priledex.app.data.AppSettings

internal class SettingsErrorHandler(private val model: NavViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AppSettings>, e: Throwable) {
        model.fail(R.string.storage_error)
    }
}
