package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.Place

/** Places found by a search or a reverse lookup. */
@Serializable
data class PlacesResponse(
    val places: List<Place>,
)
