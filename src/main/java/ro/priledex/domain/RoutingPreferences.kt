/*
 * Holds routing, rerouting and vehicle consumption settings as one immutable value that copy() can
 * change one field at a time.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats each defaulted field as optional, so input without
 * rerouteMinutes decodes it as 10.
 */
@Serializable
data class RoutingPreferences(
    val profile: String = "balanced",
    val avoidTolls: Boolean = false,
    val avoidHighways: Boolean = false,
    val avoidFerries: Boolean = false,
    val avoidUnpaved: Boolean = false,
    val routeLock: Boolean = true,
    val rerouteMinutes: Int = 10,
    val automaticRerouting: Boolean = false,
    val travelMode: String = "drive",
    val vehicleType: String = "petrol",
    val consumptionPer100Km: Double = 7.0,
)
