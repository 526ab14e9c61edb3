/*
 * Handles any error from the place list flow by calling model.fail with the storage_error message.
 */
package ro.priledex.app.ui

import kotlinx.coroutines.flow.FlowCollector

import ro.priledex.app.R
import ro.priledex.domain.Place

internal class StorageErrorHandler(private val model: NavViewModel) {
    suspend operator fun invoke(collector: FlowCollector<List<Place>>, e: Throwable) {
        model.fail(R.string.storage_error)
    }
}
