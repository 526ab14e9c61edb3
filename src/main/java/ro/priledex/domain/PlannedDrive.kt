package ro.priledex.domain

import kotlinx.serialization.Serializable

/**
 * A planned drive to a destination, with its arrival and departure moments.
 */
@Serializable
data class PlannedDrive(
    val id: String,
    val destination: Place,
    /** Epoch millis of the arrival at the destination. */
    val arrivalAtMillis: Long,
    /** Epoch millis of the departure. */
    val departureAtMillis: Long,
    /** Estimated duration of the drive in seconds. */
    val estimatedSeconds: Double,
)
