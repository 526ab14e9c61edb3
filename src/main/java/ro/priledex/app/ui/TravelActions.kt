/*
 * Builds travel-screen controls from Compose and Android intents. Mode chips read the saved travel
 * mode and write changes back through the view model. The voice button launches the system speech
 * recognizer and sends the top transcript either to a report callback or to vm.handleVoice,
 * followed by the drive-tools callback. The place panel fetches mapped tags for one place and
 * shows some of them. It turns phone, website and wikipedia tags into buttons that open other
 * apps, and stores the place as home on request.
 */
package ro.priledex.app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ro.priledex.app.R
import ro.priledex.app.data.PlaceDetailsResponse
import ro.priledex.domain.Place
import ro.priledex.domain.VoiceAction
import ro.priledex.domain.parseVoiceAction

/**
 * Labels are single top-level lambdas, so each recomposition passes the same content instance.
 */
private val transitAndMoreText: @Composable () -> Unit = {
    Text(travelText("Transit & more", "Transport și altele"))
}

private val voiceCommandIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Mic,
        contentDescription = travelText("Voice command", "Comandă vocală"),
    )
}

private val callButtonLabel: @Composable RowScope.() -> Unit = {
    Text(travelText("Call", "Sună"))
}

private val websiteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(travelText("Website", "Site web"))
}

private val wikipediaButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Wikipedia")
}

private val setAsHomeButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Home, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(travelText("Set as Home", "Setează ca Acasă"))
}

/**
 * A chip is selected when preferences.travelMode equals its key. Clicking it passes that key
 * ("drive", "walk" or "cycle") to changeTravelMode. The assist chip switches to the "travel"
 * section.
 */
@Composable
internal fun TravelModeChips(s: ScreenState, vm: NavViewModel) { FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
 listOf("drive" to travelText("Drive", "Mașină"), "walk" to travelText("Walk", "Pe jos"), "cycle" to travelText("Cycle", "Bicicletă")).forEach { (mode,label)-> FilterChip(s.settings.preferences.travelMode==mode,{vm.changeTravelMode(mode)},label={Text(label)}) }
 AssistChip(onClick={vm.section("travel")},label=transitAndMoreText) }}
/**
 * Only a RESULT_OK result with at least one transcript is used, and only its first alternative.
 * Report actions go only to onReport with their category and skip vm.handleVoice. Every other
 * action reaches handleVoice first, then may open the drive tools on tab 1 for Search and tab 0
 * otherwise. Example: a Search action during a session calls handleVoice and then onDriveTools(1);
 * with no session, only handleVoice runs.
 */
@Composable internal fun VoiceCommandButton(vm: NavViewModel, onDriveTools: (Int) -> Unit = {}, onReport:(String?)->Unit={}) { val context=LocalContext.current
 // Route-related commands (or search/home during an active session) open the drive tools, a search on its arrival tab
 val launcher=rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> if(result.resultCode==Activity.RESULT_OK) result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let{ val action=parseVoiceAction(it); if(action is VoiceAction.Report) onReport(action.category) else { vm.handleVoice(it); if(action is VoiceAction.AlongRoute || (vm.runtime.state.value.session!=null && (action is VoiceAction.Search||action==VoiceAction.Home))) onDriveTools(if(action is VoiceAction.Search) 1 else 0) } } }
 // Asks for free-form recognition in the language stored in settings, with a prompt from
 // resources. On a device with no recognizer, ActivityNotFoundException is caught and reported
 // through vm.error.
 IconButton({try{launcher.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE,vm.state.value.settings.voiceLanguage).putExtra(RecognizerIntent.EXTRA_PROMPT,context.getString(R.string.voice_commands)))}catch(e: ActivityNotFoundException){vm.error(context.getString(R.string.voice_recognition_unavailable))}}, content = voiceCommandIcon) }
/**
 * Both state values are keyed on place.id. Showing another place resets them and restarts the
 * LaunchedEffect fetch, cancelling the old one. If the fetch throws, failed is set and response
 * stays null.
 */
@Composable internal fun MappedPlaceDetails(place: Place, vm: NavViewModel) { var response by remember(place.id) { mutableStateOf<PlaceDetailsResponse?>(null) }; var failed by remember(place.id){ mutableStateOf(false) }; val context=LocalContext.current; LaunchedEffect(place.id){ try { response=vm.api.details(place.id,place.coordinate.lat,place.coordinate.lon) } catch(e: Exception) { failed=true } }
 response?.place?.let{ val tags=it.tags; tags["opening_hours"]?.let { Text(travelText("Mapped hours: ","Program cartografiat: ")+it) }; tags["wheelchair"]?.let { Text(travelText("Wheelchair access: ","Acces scaun rulant: ")+it) }; tags["fee"]?.let { Text(travelText("Fee: ","Taxă: ")+it) }
  // The wikipedia tag has the form "lang:Title"
  FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp)) { (tags["phone"]?:tags["contact:phone"])?.let{TextButton({runCatching{context.startActivity(Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+Uri.encode(it))))}}, content = callButtonLabel)}; (tags["website"]?:tags["contact:website"])?.let{if(it.startsWith("https://")||it.startsWith("http://"))TextButton({runCatching{context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(it)))}}, content = websiteButtonLabel)}; tags["wikipedia"]?.substringBefore(':')?.let{lang-> tags["wikipedia"]?.split(':',limit=2)?.let{p-> if(p.size==2&&lang.matches(Regex("[a-z]{2,3}"))) TextButton({runCatching{context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://${lang}.wikipedia.org/wiki/${Uri.encode(p[1])}")))}}, content = wikipediaButtonLabel)}} }
  // Reached when the response or its place is null. While loading, failed is still false, so the
  // no-details text shows until the fetch ends.
  Text(travelText("OpenStreetMap details; availability and hours may change. Reviews, photos and busy-time data are not connected.","Detalii OpenStreetMap; disponibilitatea și programul se pot schimba. Recenziile, fotografiile și aglomerația nu sunt conectate."),style=MaterialTheme.typography.bodySmall) } ?: Text(travelText(if(failed) "Place details unavailable offline or from the server." else "No additional mapped details available.", if(failed) "Detaliile locului nu sunt disponibile offline sau de la server." else "Nu există detalii cartografiate suplimentare."),style=MaterialTheme.typography.bodySmall)
 // Copies the settings with only home replaced by this place.
 TextButton({vm.settings{it.copy(home=place)}}, content = setAsHomeButtonLabel) }
