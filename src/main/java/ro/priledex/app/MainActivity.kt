/*
 * Hosts the Compose UI, which is backed by one NavViewModel, and turns intents that carry
 * destination coordinates into a place selected on the map. Both onCreate and onNewIntent go
 * through openReminder, which switches to the "map" section before it selects the place.
 */
package ro.priledex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import dagger.hilt.android.AndroidEntryPoint
import ro.priledex.app.ui.PrileDexApp
import ro.priledex.app.ui.NavViewModel
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Place

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    private val vm: NavViewModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Extras are consumed only on a fresh start, so a recreated activity keeps the selection
        // already held by the ViewModel.
        if (savedInstanceState == null) openReminder(intent)
        setContent { PrileDexApp(vm) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent means that later reads of intent see these extras and not the
        // launch ones.
        setIntent(intent)
        openReminder(intent)
    }

    // Selects the destination carried in the intent extras, then drops the coordinates so it is not reopened.
    private fun openReminder(intent: Intent) {
        // Both coordinates must be present, while a missing name falls back to "Destination".
        if (!intent.hasExtra("destinationLat") || !intent.hasExtra("destinationLon")) return
        // Any exception thrown by the view-model calls is swallowed, and the coordinate extras are
        // still removed afterwards.
        runCatching {
            vm.section("map")
            vm.select(
                Place(
                    id = "planned",
                    name = intent.getStringExtra("destinationName") ?: "Destination",
                    coordinate = GeoCoordinate(
                        lat = intent.getDoubleExtra("destinationLat", 0.0),
                        lon = intent.getDoubleExtra("destinationLon", 0.0)
                    )
                )
            )
        }
        intent.removeExtra("destinationLat")
        intent.removeExtra("destinationLon")
    }
}
