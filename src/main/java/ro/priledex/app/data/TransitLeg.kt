package ro.priledex.app.data

import kotlinx.serialization.Serializable

/**
 * One leg of a TransitJourney; serialized input may omit estimatedWalk, decoding as false.
 */
@Serializable
data class TransitLeg(
    /** Modul de deplasare al tronsonului. */
    val mode: String,
    /** Linia folosită pe acest tronson. */
    val line: String,
    val fromName: String,
    val toName: String,
    val departureAtMillis: Long,
    val arrivalAtMillis: Long,
    /** true pentru tronsoanele pe jos estimate. */
    val estimatedWalk: Boolean = false
)
