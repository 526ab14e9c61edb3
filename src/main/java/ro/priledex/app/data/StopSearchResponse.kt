/*
 * Serializable result wrapping a list of stop suggestions, possibly empty.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StopSearchResponse(
    val suggestions: List<StopSuggestion>,
)
