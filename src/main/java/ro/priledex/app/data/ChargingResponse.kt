/*
 * Serializable list of mapped places plus optional dataAt; absent fields decode as an empty list
 * or null.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.MappedPlace

@Serializable
data class ChargingResponse(
    val places: List<MappedPlace> = emptyList(),
    val dataAt: String? = null,
)
