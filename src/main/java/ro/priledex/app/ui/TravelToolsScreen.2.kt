package ro.priledex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

@Composable
private fun VehicleEditor(s: ScreenState, vm: NavViewModel) {
    val vehicle = s.settings.vehicle
    // Editable text copies of the stored values; they reset when the stored values change.
    var battery by remember(vehicle) { mutableStateOf(vehicle.batteryKwh.toString()) }
    var charge by remember(vehicle) { mutableStateOf(vehicle.chargePercent.toString()) }
    // Keyed on the stored consumption, so picking a vehicle type (which resets consumption to the
    // catalog default) also refreshes this text.
    var consumption by remember(s.settings.preferences.consumptionPer100Km) { mutableStateOf(s.settings.preferences.consumptionPer100Km.toString()) }
    // Overwrites any custom consumption and guidance mask with the catalog defaults for the new
    // type.
    fun applyVehicleType(type: String) {
        vm.settings { st -> st.copy(
            vehicle = st.vehicle.copy(pickerBootstrapped = true),
            preferences = st.preferences.copy(
                vehicleType = type,
                consumptionPer100Km = ro.priledex.app.data.defaultVehicleCatalog.defaultConsumptionFor(type),
                guidanceMask = ro.priledex.app.data.defaultVehicleCatalog.defaultGuidanceMaskFor(type),
            ),
        ) }
    }
    // Replacing the vehicle re-keys the battery and charge fields above, so unsaved text in them
    // is reset.
    fun applyConnector(connector: String) {
        vm.settings { st -> st.copy(
            vehicle = st.vehicle.copy(
                pickerBootstrapped = true,
                connector = connector,
                bootstrapPickerSource = "user_connector_pick_${connector.lowercase()}",
            ),
        ) }
    }
    fun save() {
        vm.settings { st -> st.copy(
            vehicle = st.vehicle.copy(
                batteryKwh = battery.toDoubleOrNull() ?: st.vehicle.batteryKwh,
                chargePercent = charge.toIntOrNull() ?: st.vehicle.chargePercent,
                pickerBootstrapped = true,
            ),
            preferences = st.preferences.copy(
                consumptionPer100Km = consumption.toDoubleOrNull() ?: st.preferences.consumptionPer100Km,
            ),
        ) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        val vehicleTypes = listOf("petrol", "diesel", "hybrid", "electric")
        for (t in vehicleTypes) {
            val selected = s.settings.preferences.vehicleType == t
            FilterChip(selected = selected, onClick = { applyVehicleType(t) }, label = { Text(t) })
        }
    }
    OutlinedTextField(
        value = consumption,
        onValueChange = { consumption = it },
        label = { Text(travelText("Consumption L/100km", "Consum L/100km")) },
        singleLine = true,
    )
    // Battery and charge are still written by save when hidden, unchanged unless edited.
    if (s.settings.preferences.vehicleType == "electric") {
        OutlinedTextField(value = battery, onValueChange = { battery = it }, label = { Text(travelText("Battery kWh", "Baterie kWh")) }, singleLine = true)
        OutlinedTextField(value = charge, onValueChange = { charge = it }, label = { Text(travelText("Charge %", "Încărcare %")) }, singleLine = true)
        Text(travelText("Keep 15% battery as reserve.", "Păstrează 15% din baterie ca rezervă."))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (c in listOf("type2_combo", "type2", "chademo", "tesla_supercharger")) {
                val selected = s.settings.vehicle.connector == c
                // Only the label drops underscores; the stored connector keeps them.
                FilterChip(selected = selected, onClick = { applyConnector(c) }, label = { Text(c.replace('_', ' ')) })
            }
        }
    }
    Button(onClick = { save() }) {
        Text(travelText("Save car", "Salvează mașina"))
    }
    // Tapping again keeps "eco"; only another setter changes the profile.
    FilterChip(selected = s.settings.preferences.profile == "eco", onClick = {
        vm.settings { st -> st.copy(preferences = st.preferences.copy(profile = "eco")) }
    }, label = { Text(travelText("Eco mode", "Mod eco")) })
}
