package com.example.tripforfun

import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.maplibre.android.maps.MapLibreMap

/**
 * Quiet time after the last touch before auto-centering resumes.
 */
private const val LOCATION_RESUME_DELAY_MS = 15000L

private const val MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

private const val MAX_ZOOM_LEVEL = 22.0

@Composable
private fun HomeMapView(
    trackPoints: List<GeoPoint>,
    pois: List<PoiPoint>,
    currentLocation: GeoPoint?,
    plannedRoutePoints: List<GeoPoint> = emptyList(),
    isTracking: Boolean = false,
    onPoiTap: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val pixelDensity = context.resources.displayMetrics.density
    var mapReady by remember { mutableStateOf(false) }
    val mapRefState = remember { mutableStateOf<MapLibreMap?>(null) }
    var mapRef by mapRefState
    val hasAppliedIdleCamera = remember { mutableStateOf(false) }
    // The click listener is added once in the style callback, so it reads the latest onPoiTap
    // through this state.
    val currentOnPoiTap = rememberUpdatedState(onPoiTap)
    val hasAppliedBoundsCamera = remember { mutableStateOf(false) }
    // A route needs at least two points to count as planned.
    val hasActivePlannedRoute = plannedRoutePoints.size >= 2
    val shouldFollowLocation = isTracking || hasActivePlannedRoute
    // Keyed on shouldFollowLocation, so turning following on or off resets auto-centering to
    // enabled.
    val autoCenterEnabledState = rememberSaveable(shouldFollowLocation) { mutableStateOf(true) }
    var autoCenterEnabled by autoCenterEnabledState
    val lastUserMapInteractionAtMsState = remember { mutableStateOf(0L) }
    val lastUserMapInteractionAtMs by lastUserMapInteractionAtMsState
    val sidePaddingPx = remember(pixelDensity) { (20 * pixelDensity).toInt() }
    val topPaddingPx = remember(pixelDensity) { (28 * pixelDensity).toInt() }
    // At density 2.0 this gives 496 px, against 40 px per side and 56 px at the top.
    val bottomPaddingPx = remember(pixelDensity) { (248 * pixelDensity).toInt() }
    val statusBarTopPadding = with(density) {
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding().roundToPx()
    }
    // Keeps the compass 12 dp below the status bar.
    val compassTopMarginPx = remember(statusBarTopPadding, pixelDensity) {
        statusBarTopPadding + (12 * pixelDensity).toInt()
    }
    val compassEndMarginPx = remember(pixelDensity) { (16 * pixelDensity).toInt() }
    // Rebuilt when the location or map changes, so the button and the resume timer recenter on the
    // newest position.
    val recenterToCurrentLocation = remember(mapRef, currentLocation) {
        {
            recenterAction(currentLocation, mapRefState, hasAppliedIdleCamera, hasAppliedBoundsCamera, autoCenterEnabledState)
        }
    }
    val onMapInteraction = remember(shouldFollowLocation, hasActivePlannedRoute, autoCenterEnabledState) {
        { onMapInteractionAction(shouldFollowLocation, hasActivePlannedRoute, lastUserMapInteractionAtMsState, autoCenterEnabledState) }
    }
    val currentOnMapInteraction by rememberUpdatedState(onMapInteraction)
    val mapView = rememberManagedMapLibreMapView("home_live_map")

    // The style callback sets the first margins; this reapplies them when the status-bar inset or
    // density changes.
    LaunchedEffect(mapRef, compassTopMarginPx, compassEndMarginPx) {
        mapRef?.uiSettings?.setCompassMargins(0, compassTopMarginPx, compassEndMarginPx, 0)
    }

    // When following is on but the user manually switched to free camera, wait a bit
    // and then automatically re-center on the current position.
    LaunchedEffect(shouldFollowLocation, autoCenterEnabled, lastUserMapInteractionAtMs, currentLocation, mapReady, mapRef) {
        // Zero means the user has not touched the map yet, so there is nothing to resume from.
        if (!shouldFollowLocation || autoCenterEnabled || lastUserMapInteractionAtMs <= 0L) return@LaunchedEffect

        // Example: a touch 4000 ms ago leaves 11000 ms to wait. Each new touch changes
        // lastUserMapInteractionAtMs and restarts this effect, so the countdown starts over.
        val elapsedMs = System.currentTimeMillis() - lastUserMapInteractionAtMs
        val remainingDelayMs = LOCATION_RESUME_DELAY_MS - elapsedMs
        if (remainingDelayMs > 0L) {
            delay(remainingDelayMs)
        }
        if (!shouldFollowLocation || autoCenterEnabled) return@LaunchedEffect

        // Set even when the map is not ready, so the camera effect below follows once mapReady
        // turns true.
        autoCenterEnabled = true
        if (mapReady) {
            recenterToCurrentLocation()
        }
    }

    // Refits the camera on any change to the data, readiness or follow state.
    LaunchedEffect(trackPoints, pois, currentLocation, plannedRoutePoints, mapReady, autoCenterEnabled, shouldFollowLocation) {
        if (!mapReady) return@LaunchedEffect
        val map = mapRef ?: return@LaunchedEffect
        // MapLibre camera calls run on the main thread.
        withContext(Dispatchers.Main) {
            fitMapCamera(
                map = map,
                sidePaddingPx = sidePaddingPx,
                topPaddingPx = topPaddingPx,
                bottomPaddingPx = bottomPaddingPx,
                plannedRoutePoints = plannedRoutePoints,
                trackPoints = trackPoints,
                pois = pois,
                currentLocation = currentLocation,
                shouldFollowLocation = shouldFollowLocation,
                hasAppliedIdleCamera = hasAppliedIdleCamera,
                hasAppliedBoundsCamera = hasAppliedBoundsCamera,
                autoCenterEnabled = autoCenterEnabledState
            )
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                mapView.apply {
                    // Returning false lets the map still handle the gesture; the listener only
                    // records that the user touched it. The factory runs once, so it calls through
                    // currentOnMapInteraction to reach the latest lambda.
                    setOnTouchListener { _, event ->
                        if (
                            event.actionMasked == MotionEvent.ACTION_DOWN ||
                            event.actionMasked == MotionEvent.ACTION_MOVE ||
                            event.actionMasked == MotionEvent.ACTION_POINTER_DOWN
                        ) {
                            currentOnMapInteraction()
                        }
                        false
                    }
                    getMapAsync { map ->
                        map.setStyle(MAP_STYLE_URL) {
                            map.uiSettings.isRotateGesturesEnabled = true
                            map.uiSettings.isZoomGesturesEnabled = true
                            map.uiSettings.setCompassMargins(0, compassTopMarginPx, compassEndMarginPx, 0)
                            map.setPadding(sidePaddingPx, topPaddingPx, sidePaddingPx, bottomPaddingPx)
                            map.setMinZoomPreference(0.0)
                            map.setMaxZoomPreference(MAX_ZOOM_LEVEL)
                            map.addOnMapClickListener { point ->
                                onMapClick(map, currentOnPoiTap, point)
                            }
                            // mapRef is set before mapReady so that effects keyed on mapReady find
                            // the map.
                            mapRef = map
                            mapReady = true
                        }
                    }
                }
            }
        )

        // The recenter button shows only while following with a known location.
        if (shouldFollowLocation && currentLocation != null) {
            Button(
                onClick = recenterToCurrentLocation,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 72.dp, end = 16.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (autoCenterEnabled) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.84f)
                    },
                    contentColor = if (autoCenterEnabled) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    }
                )
            ) {
                Text(if (autoCenterEnabled) stringResource(id = R.string.trip_map_following) else stringResource(id = R.string.trip_map_center))
            }
        }
    }
}
