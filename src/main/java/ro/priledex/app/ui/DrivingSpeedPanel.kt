/*
 * Draws a small driving heads-up panel with the current speed and the displayed speed limit taken
 * from a NavigationProgress. Both values are computed from one elapsed-realtime reading per
 * composition. They are drawn as two overlapping surfaces in a fixed 108×82 dp box: a rounded
 * speed card at the bottom-left and a circular limit badge at the top-right. The speed turns a
 * separate colour when it is above a known limit, and each surface is one accessibility node with
 * a localized description.
 */
package ro.priledex.app.ui

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.priledex.app.R
import ro.priledex.domain.currentSpeedKph
import ro.priledex.domain.displayedSpeedLimit
import ro.priledex.domain.NavigationProgress

@Composable
internal fun DrivingSpeedPanel(
    progress: NavigationProgress,
    modifier: Modifier = Modifier,
) {
    // Read once so speed and limit describe the same instant; the clock is not Compose state, so
    // the values change only when something else triggers recomposition.
    val now = SystemClock.elapsedRealtime()
    // Either value may be null; both texts then show "—" instead of a number.
    val speed = currentSpeedKph(progress, now)
    val limit = displayedSpeedLimit(progress, now)
    val speedDescription = stringResource(R.string.current_speed)
    // The unknown-limit case gets its own description resource, so screen readers can tell a
    // missing limit from a known one.
    val limitDescription = stringResource(
        if (limit == null) R.string.speed_limit_unknown else R.string.speed_limit,
    )
    Box(
        modifier = modifier
            .size(width = 108.dp, height = 82.dp)
            .testTag("driving-hud"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 80×72 card spans x 0–80 and y 10–82, while the 44 dp badge spans x 64–108 and y
        // 0–44, so they overlap at the card's top-right corner.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(width = 80.dp, height = 72.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 5.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 8.dp, end = 9.dp, bottom = 6.dp)
                    .testTag("driving-speed")
                    .semantics(mergeDescendants = true) {
                        contentDescription = speedDescription
                    },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val speedText = speed?.toString() ?: "—"
                Text(
                    text = speedText,
                    color = if (limit != null && speed != null && speed > limit) {
                        Color(0xFFD52B37)
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 32.sp,
                )
                Text(
                    text = "km/h",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                )
            }
        }
        // Declared after the card, so it is drawn on top where the two overlap.
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(44.dp)
                .testTag("speed-limit")
                .semantics(mergeDescendants = true) {
                    contentDescription = limitDescription
                },
            shape = CircleShape,
            color = Color(0xFFFAFAFA),
            contentColor = Color(0xFF161A20),
            shadowElevation = 3.dp,
            border = BorderStroke(
                width = if (limit == null) 2.dp else 3.dp,
                color = if (limit == null) Color(0xFF8B929A) else Color(0xFFD92F3D),
            ),
        ) {
            Box(contentAlignment = Alignment.Center) {
                val limitText = limit?.toString() ?: "—"
                Text(
                    text = limitText,
                    fontSize = (if (limit != null && limit >= 100) 17 else 21).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
