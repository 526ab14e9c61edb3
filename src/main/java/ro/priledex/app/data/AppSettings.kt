package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.Place
import ro.priledex.domain.RoutingPreferences
import ro.priledex.domain.VehicleSettings

/** App-wide settings. */
@Serializable
data class AppSettings(
    val preferences: RoutingPreferences = RoutingPreferences(),
    val voice: Boolean = true,
    val voiceLanguage: String = "en-US",
    val theme: String = "system",
    val onboardingDone: Boolean = false,
    /** Map bearing mode: true = rotate with course, false = north up. */
    val headingUp: Boolean = true,
    val alertSound: Boolean = true,
    val offlineRouting: Boolean = false,
    val mappedHazards: Boolean = true,
    /** Traffic contribution. Off by default — opt-in. */
    val trafficContribution: Boolean = false,
    /** Vehicle specifics used for routing. */
    val vehicle: VehicleSettings = VehicleSettings(),
    /** Pinned home location, if any. */
    val home: Place? = null,
)
