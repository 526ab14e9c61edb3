package ro.priledex.app.ui

import androidx.compose.runtime.MutableState

private fun setCharge(charge: MutableState<String>, value: String) { charge.value = value }

private fun consumptionOf(consumption: MutableState<String>): String = consumption.value
private fun setConsumption(consumption: MutableState<String>, value: String) { consumption.value = value }

/** Switch the vehicle type and reset the consumption to that type's default. */
private fun setVehicleType(vm: NavViewModel, type: String) {
    // Any type other than "electric" gets 7.0, so an unrecognised type also gets that default.
    vm.settings { it.copy(preferences = it.preferences.copy(vehicleType = type, evConsumptionKwhPer100km = if (type == "electric") 18.0 else 7.0)) }
}

private fun setConnector(vm: NavViewModel, connector: String) {
    vm.settings { it.copy(vehicle = it.vehicle.copy(chargerConnector = connector)) }
}

/** Save consumption, battery capacity and current charge together. */
private fun applyVehicle(
    vm: NavViewModel,
    consumption: MutableState<String>,
    battery: MutableState<String>,
    charge: MutableState<String>,
) {
    val c = consumptionOf(consumption).toDoubleOrNull()
    val b = batteryOf(battery).toDoubleOrNull()
    val p = chargeOf(charge).toDoubleOrNull()
    // All three values must parse and fall within their ranges, or nothing is saved. Bounds are
    // inclusive, so a charge of 0 or 100 is accepted.
    if (c != null && c in 1.0..100.0 && b != null && b in 5.0..250.0 && p != null && p in 0.0..100.0) {
        // One settings update writes all three values together.
        vm.settings {
            it.copy(
                preferences = it.preferences.copy(evConsumptionKwhPer100km = c),
                vehicle = it.vehicle.copy(batteryKwh = b, chargePercent = p),
            )
        }
    } else vm.error("Check consumption, battery capacity and charge.")
}
