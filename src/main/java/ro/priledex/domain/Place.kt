package ro.priledex.domain

import kotlinx.serialization.Serializable

/** A named place with an address and a coordinate. */
@Serializable
data class Place(
    val id: String,
    val name: String,
    val address: String = "",
    val coordinate: GeoCoordinate,
    val category: String? = null,
    val provider: String = "manual",
)
