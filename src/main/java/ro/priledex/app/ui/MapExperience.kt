package ro.priledex.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.clearSearchIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.searchLeadingIcon
import ro.priledex.app.ui.ComposableSingletonsMapExperienceKt.searchMapsPlaceholder

/** The phone app: the theme the settings choose around the map screen. */
@Composable
fun PrileDexApp(vm: NavViewModel) {
    val s by vm.state.collectAsStateWithLifecycle()
    val dark = when (s.settings.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) { MapExperience(s, vm, dark) }
    }
}

/** The first screen: the map under the search bar. */
@Composable
internal fun MapExperience(s: ScreenState, vm: NavViewModel, dark: Boolean) {
    val nav by vm.runtime.state.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize()) {
        RouteMap(
            Modifier.fillMaxSize(), nav.session?.route ?: s.routes.getOrNull(s.selectedRoute), nav.session?.trip?.stops ?: s.stops,
            s.selectedPlace, nav.progress?.raw ?: s.location, nav.session != null, s.settings.headingUp, 0,
            onPoint = {}, onError = { vm.fail(ro.priledex.app.R.string.map_failed) }, navigationProgress = nav.progress, dark = dark,
            simulation = nav.session?.simulation == true, reports = nav.reports.ifEmpty { s.reports }, traffic = s.trafficObservations,
        )
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp)) {
            OutlinedTextField(
                s.query, vm::query, Modifier.fillMaxWidth(), placeholder = searchMapsPlaceholder, leadingIcon = searchLeadingIcon,
                trailingIcon = { if (s.query.isNotEmpty()) IconButton({ vm.query("") }, content = clearSearchIcon) }, singleLine = true,
            )
            s.results.forEach { place ->
                ListItem({ Text(place.name) }, Modifier.clickable { vm.select(place) }, supportingContent = { Text(place.address) })
            }
        }
    }
}
