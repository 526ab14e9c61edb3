/*
 * Serializable energy amount with its unit, per-100-km assumption and source.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

@Serializable
data class EnergyEstimate(
    val unit: String,
    val amount: Double,
    val assumptionPer100Km: Double,
    val source: String
)
