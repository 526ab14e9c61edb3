package ro.priledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val transitAndMoreText: @Composable () -> Unit = {
    Text(travelText("Transit & more", "Transport și altele"))
}

/**
 * The content description is this icon's only text, so it carries both wordings.
 */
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

/**
 * Not passed through travelText, since the name reads the same in both languages.
 */
private val wikipediaButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Wikipedia")
}

/**
 * The icon has no content description because the text beside it names the action; the spacer
 * keeps 6 dp between them.
 */
private val setAsHomeButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Home, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(travelText("Set as Home", "Setează ca Acasă"))
}
