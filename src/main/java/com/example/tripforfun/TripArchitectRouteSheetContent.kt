/*
 * Renders the trip architect's route summary sheet from a TripArchitectUiState: an optional banner
 * for the primary candidate plan, four metric cards, a road-type bar, text panels for route
 * character and composition, a weather card and a map button. RouteSheetContent reads the state
 * once and passes plain strings down to the smaller composables. RouteMetricCard extends RowScope,
 * so it can only be called inside a Row, where its weight splits the width. RoadTypeBalanceBar
 * takes no input and draws fixed proportions.
 */
package com.example.tripforfun

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RouteSheetContent(state: TripArchitectUiState) {
    val context = LocalContext.current
    val primary = state.primaryCandidate()
    val candidates = state.currentCandidatePlans()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The banner is shown only when a primary candidate exists, and it is given the size of
        // the current candidate list.
        if (primary != null) {
            ActiveCandidateBanner(primary, candidates.size)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RouteMetricCard(stringResource(R.string.architect_metric_distance), routeMetricValue(primary?.estimatedDistanceMeters?.let(::formatDistance)))
            // Total minutes take precedence and duration minutes are the fallback, so total 95
            // gives "95 min." and a null total with duration 80 gives "80 min.".
            RouteMetricCard(stringResource(R.string.architect_metric_duration), routeMetricValue(primary?.estimatedTotalMinutes?.let { "$it min." } ?: primary?.estimatedDurationMinutes?.let { "$it min." }))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val nights = state.plannerRequest.overnightNightCount
            // Days count one more than nights, so 2 nights shows "3"; zero or a negative count
            // shows "1".
            RouteMetricCard(stringResource(R.string.architect_metric_days), if (nights > 0) (nights + 1).toString() else "1")
            // Without a primary candidate, the stop count falls back to the number of basket
            // items.
            RouteMetricCard(stringResource(R.string.architect_metric_stops), (primary?.visitStopZones() ?: state.basketItems).size.toString())
        }
        RoadTypeBalanceBar()
        SoftPanel {
            Text(stringResource(R.string.architect_route_character), fontWeight = FontWeight.SemiBold)
            // Both sliders are multiplied by 100 and truncated toward zero by toInt, so 0.756
            // becomes 75.
            Text(stringResource(R.string.architect_route_character_value, routePreferenceLabel(context, state.routePreference), (state.scenicPriority * 100).toInt(), (state.dustTolerance * 100).toInt()), color = ArchitectColors.TextSecondary, fontSize = 13.sp)
        }
        SoftPanel {
            Text(stringResource(R.string.architect_composed_from), fontWeight = FontWeight.SemiBold)
            Text(routeCompositionText(context, state), color = ArchitectColors.TextSecondary, fontSize = 13.sp)
        }
        SoftPanel { ActiveWeatherCard(null, null) }
        OutlinedButton(onClick = {}, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, ArchitectColors.SaladBorder), colors = ButtonDefaults.outlinedButtonColors(contentColor = ArchitectColors.DeepAction)) {
            Icon(Icons.Default.Map, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Apri Google Maps")
        }
    }
}

@Composable
fun RowScope.RouteMetricCard(label: String, value: String) {
    // A weight of 1f on every card makes the cards in a row share its width equally.
    Box(Modifier.height(72.dp).weight(1f)) {
        // The 8dp top padding lowers the outlined surface so the label drawn later can sit across
        // its top border.
        Surface(Modifier.fillMaxSize().padding(top = 8.dp), shape = RoundedCornerShape(14.dp), color = ArchitectColors.AppBackground, border = BorderStroke(1.dp, ArchitectColors.Border)) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(horizontal = 10.dp)) {
                Text(value, color = ArchitectColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The label is composed after the Surface, so it draws on top of it, and its AppBackground
        // fill hides the border line behind the text.
        Text(label, Modifier.align(Alignment.TopStart).padding(start = 12.dp).background(ArchitectColors.AppBackground, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp), color = ArchitectColors.TextMuted, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun RoadTypeBalanceBar() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.architect_road_type_balance), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The 99dp corner radius is larger than half the 8dp height, so clipping rounds both ends
        // of the bar into a pill and trims the coloured segments to that shape.
        Row(horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp))) {
            // The weights 0.6, 0.3 and 0.1 are constants, so the bar always splits 60/30/10
            // whatever the state holds.
            Box(Modifier.weight(0.6f).fillMaxSize().background(ArchitectColors.DeepAction))
            Box(Modifier.weight(0.3f).fillMaxSize().background(Color(0xFFF59E0B)))
            Box(Modifier.weight(0.1f).fillMaxSize().background(Color(0xFF94A3B8)))
        }
        Text(stringResource(R.string.architect_road_type_balance_summary), color = ArchitectColors.TextMuted, fontSize = 12.sp)
    }
}
