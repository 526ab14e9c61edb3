/*
 * Serializable map place with an id, name, coordinate, category, and string tags that default to
 * empty.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

@Serializable
data class MappedPlace(
    val id: String,
    val name: String,
    val coordinate: GeoCoordinate,
    val category: String,
    val tags: Map<String, String> = emptyMap(),
)
