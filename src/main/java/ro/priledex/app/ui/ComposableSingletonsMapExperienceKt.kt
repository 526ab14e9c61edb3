/*
 * Holds ready-made composable lambdas for the map screen's icons, text labels and button contents,
 * each built once as a field of a single object so callers can pass the same instance into slot
 * parameters. Plain lambdas suit icon and label slots, while lambdas with a RowScope receiver suit
 * content slots that lay their children out in a row. None of them holds state. Each reads its
 * label from string resources when it is composed, so the text follows the current locale.
 */
package ro.priledex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EditLocationAlt
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.priledex.app.R

// Stateless composable lambdas shared by the map screen.
object ComposableSingletonsMapExperienceKt {
    /**
     * Draws the Close glyph but gives it the cancel string, so screen readers announce "cancel"
     * instead of "close".
     */
    internal val cancelIcon : @Composable () -> Unit = { Icon(
        Icons.Default.Close, stringResource(R.string.cancel)
    ) }

    /**
     * The RowScope receiver lets this be passed where a row content slot is expected, even though
     * it only shows text.
     */
    internal val originalRouteButtonContent : @Composable RowScope.() -> Unit = { Text(stringResource(R.string.original_route)) }

    /**
     * Same glyph and description as navigationMenuIcon below, but a separate field, so each can be
     * passed on its own.
     */
    internal val menuIcon : @Composable () -> Unit = { Icon(
        Icons.Default.Menu, stringResource(R.string.menu)
    ) }

    internal val navigationMenuIcon : @Composable () -> Unit = { Icon(
        Icons.Default.Menu, stringResource(R.string.menu)
    ) }

    /**
     * Padding of 12dp around a 24dp icon gives a 48dp footprint (12 + 24 + 12). The icon is tinted
     * with the theme's primary color.
     */
    internal val recenterIcon : @Composable () -> Unit = { Icon(
        Icons.Default.MyLocation, stringResource(R.string.recenter),
        Modifier.padding(12.dp).size(24.dp), MaterialTheme.colorScheme.primary
    ) }

    /**
     * Color.Unspecified applies no tint, so the drawable keeps its own colors. It uses the same
     * 48dp footprint as recenterIcon.
     */
    internal val reportEventIcon : @Composable () -> Unit = { Icon(
        painterResource(R.drawable.report_action), stringResource(R.string.report_event),
        Modifier.padding(12.dp).size(24.dp), Color.Unspecified
    ) }

    internal val closeIcon : @Composable () -> Unit = { Icon(
        Icons.Default.Close, stringResource(R.string.close)
    ) }

    /**
     * Placeholder text for the search field, set to 17sp.
     */
    internal val searchMapsPlaceholder : @Composable () -> Unit = { Text(
        stringResource(R.string.search_maps),
        fontSize = 17.sp
    ) }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val searchLeadingIcon : @Composable () -> Unit = { Icon(
        Icons.Default.Search, null, tint = MaterialTheme.colorScheme.onSurfaceVariant
    ) }

    internal val clearSearchIcon : @Composable () -> Unit = { Icon(
        Icons.Default.Cancel, stringResource(R.string.clear_search)
    ) }

    /**
     * Inside the row, the icon, an 8dp gap and the label appear in that order.
     */
    internal val restoreButtonContent : @Composable RowScope.() -> Unit = { Icon(
        Icons.Default.Restore, null
    )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.restore)) }

    internal val closePlaceIcon : @Composable () -> Unit = { Icon(
        Icons.Default.Close, stringResource(R.string.close)
    ) }

    internal val savePlaceIcon : @Composable () -> Unit = { Icon(
        Icons.Default.BookmarkBorder, stringResource(R.string.save_place)
    ) }

    internal val moreIcon : @Composable () -> Unit = { Icon(
        Icons.Default.MoreHoriz, stringResource(R.string.more)
    ) }

    /**
     * Each label below has a matching icon with no content description, so only the text is read
     * aloud.
     */
    internal val shareDestinationText : @Composable () -> Unit = { Text(stringResource(R.string.share_destination)) }

    internal val shareIcon : @Composable () -> Unit = { Icon(
        Icons.Default.Share, null
    ) }

    internal val setStartText : @Composable () -> Unit = { Text(stringResource(R.string.set_start)) }

    internal val setStartIcon : @Composable () -> Unit = { Icon(
        Icons.Default.MyLocation, null
    ) }

    internal val addStopText : @Composable () -> Unit = { Text(stringResource(R.string.add_stop)) }

    internal val addStopIcon : @Composable () -> Unit = { Icon(
        Icons.Default.AddLocationAlt, null
    ) }

    internal val chooseStartText : @Composable () -> Unit = { Text(stringResource(R.string.choose_start)) }

    internal val chooseStartIcon : @Composable () -> Unit = { Icon(
        Icons.Default.EditLocationAlt, null
    ) }

    /**
     * Holds text only, for a row content slot.
     */
    internal val enableLocationButtonContent : @Composable RowScope.() -> Unit = { Text(stringResource(R.string.enable_location)) }

    internal val turnOnLocationButtonContent : @Composable RowScope.() -> Unit = { Text(stringResource(R.string.turn_on_location)) }

    /**
     * The icon is shrunk to 20dp and sits 8dp to the left of the label.
     */
    internal val changeStartButtonContent : @Composable RowScope.() -> Unit = { Icon(
        Icons.Default.EditLocationAlt, null,
        Modifier.size(20.dp)
    )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.change_start)) }
}
