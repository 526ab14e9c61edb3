/*
 * Decoded hazards reply: a list of mapped places plus an optional dataAt string.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.MappedPlace

/**
 * Defaults let a reply that lacks either field still decode.
 */
@Serializable
data class HazardsResponse(
    val hazards: List<MappedPlace> = emptyList(),
    val dataAt: String? = null,
)
