/*
 * Serializable vehicle charging settings; kotlinx.serialization fills any field absent from the
 * input with its default.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

@Serializable
data class VehicleSettings(
    val batteryKwh: Double = 60.0,
    val chargePercent: Double = 80.0,
    val reservePercent: Double = 15.0,
    val connector: String = "type2_combo",
)
