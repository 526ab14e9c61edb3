package ro.priledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver fits a button's content slot; wording is given in English and Romanian.
 */
private val transitPanelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(travelText("Find departures now", "Caută plecări acum"))
}
