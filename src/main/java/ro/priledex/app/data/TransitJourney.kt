package ro.priledex.app.data

import kotlinx.serialization.Serializable

/**
 * Un plan de tranzit: momentul sosirii, durata totală și tronsoanele parcursului.
 */
@Serializable
data class TransitJourney(
    /** Momentul ajungerii la destinație (epoch ms). */
    val arrivalAtMillis: Long,
    val durationSeconds: Double,
    val legs: List<TransitLeg>
)
