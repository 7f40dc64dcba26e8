package com.example.tripforfun

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

// Live trip map panel: starts the location observation, shows the map
// with its points, and overlays the active plan and permission notices.
@Composable
private fun TripLiveMapPanel(
    liveMapViewModel: TripLiveMapViewModel,
    state: TripLiveMapUiState,
    currentTripId: String,
    permissionRefreshKey: Int,
    onPoiTap: ((Long) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The permission check is cached and re-read only when permissionRefreshKey changes, so
    // callers must bump the key after a grant or revoke, or the old result stays in use.
    val hasLocationPermission = remember(permissionRefreshKey) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Restarts whenever the trip or the permission result changes, so the view model always
    // observes the current pair of values.
    LaunchedEffect(currentTripId, hasLocationPermission) {
        liveMapViewModel.observe(tripId = currentTripId, hasLocationPermission = hasLocationPermission)
    }

    // Keyed on Unit, so this runs once, and only when the panel leaves composition. Passing a null
    // trip without permission ends the observation.
    DisposableEffect(Unit) {
        onDispose { liveMapViewModel.observe(tripId = null, hasLocationPermission = false) }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Maps a marker index on the map to the POI id passed to onPoiTap.
        val onMarkerTap: ((Int) -> Unit)? = if (onPoiTap != null && state.poiIdsByIndex.isNotEmpty()) {
            // getOrNull makes a tap on an index with no matching id do nothing instead of
            // throwing. The lambda is rebuilt whenever the state or the callback changes.
            remember(state, onPoiTap) { { index: Int -> state.poiIdsByIndex.getOrNull(index)?.let(onPoiTap) } }
        } else null

        HomeMapView(
            trackPoints = state.trackPoints,
            pois = state.pois,
            focusPoint = state.mapFocusPoint,
            plannedTransportPoints = state.plannedRoutePoints,
            isRecording = state.isTracking,
            onMarkerClick = onMarkerTap,
            modifier = Modifier.fillMaxSize()
        )

        if (state.hasActivePlan) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 72.dp, end = 88.dp),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.84f),
                tonalElevation = 2.dp,
                shadowElevation = 2.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.18f))
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.trip_active_plan),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A plan without a title still shows a fixed label.
                    Text(
                        text = state.activePlanTitle ?: "Trip Architect",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    state.activePlanStageTitle?.let { stageTitle ->
                        Text(
                            text = stageTitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    TextButton(
                        onClick = liveMapViewModel::onPlanTap,
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text(stringResource(R.string.trip_active_plan_open))
                    }
                }
            }
        }

        // This uses the permission flag from the state, not the local check, and it takes priority
        // over the empty notice.
        if (!state.hasLocationPermission) {
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(20.dp),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
            ) {
                Text(
                    text = stringResource(R.string.trip_recording_require_permission),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(16.dp)
                )
            }
        } else if (state.trackPoints.isEmpty() && state.mapFocusPoint == null && !state.hasActivePlan) {
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(20.dp),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
            ) {
                Text(
                    text = stringResource(R.string.trip_map_empty_state),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
    }
}
