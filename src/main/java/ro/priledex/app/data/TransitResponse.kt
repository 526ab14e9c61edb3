package ro.priledex.app.data

import kotlinx.serialization.Serializable

/**
 * Răspunsul cu lista de călătorii și sursa lor.
 *
 * live, reason și dataAt sunt opționale în JSON; lipsesc → false / null.
 */
@Serializable
data class TransitResponse(
    val journeys: List<TransitJourney>,
    val source: String,
    val live: Boolean = false,
    val reason: String? = null,
    val dataAt: String? = null,
)
