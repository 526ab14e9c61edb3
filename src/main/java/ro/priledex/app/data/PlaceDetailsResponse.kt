package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.MappedPlace

/** The mapped place with its tags, or null when none is known, and the date of the data. */
@Serializable
data class PlaceDetailsResponse(
    val place: MappedPlace? = null,
    val dataAt: String? = null,
)
