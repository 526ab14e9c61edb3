/*
 * Serializable named coordinate with a stop time in seconds, zero unless given.
 */
package ro.priledex.domain

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each instance built without an id gets a new random UUID string.
 */
@Serializable
data class Waypoint(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val coordinate: GeoCoordinate,
    val stopSeconds: Int = 0
)
