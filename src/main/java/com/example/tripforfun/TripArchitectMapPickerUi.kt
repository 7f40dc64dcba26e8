/*
 * Shows a full-screen dialog for choosing a trip's start (or base) or destination on a MapLibre
 * map, and a reusable map composable that draws start, destination, basket items, suggestions and
 * routes. The dialog works out its title, its reference points and an ordered route list from
 * TripArchitectUiState. It reports taps through onPreviewMapPoint and enables confirming only when
 * a point exists or the start is locked to the current location. TripArchitectMapView stores the
 * map in Compose state once its style loads, and the mapReady flag gates effects that install
 * listeners once, apply gesture and padding settings, and redraw layers when inputs change. Taps
 * resolve to a rendered basket feature first, then a suggestion, then a plain point pick, and
 * camera idle reports the visible area as a clamped bounding box.
 */
package com.example.tripforfun

import android.graphics.PointF
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import kotlin.math.max
import kotlin.math.min

/**
 * The point being picked comes from state.activeMapPickerPoint and takes the place of the matching
 * end, while the other end keeps its stored map point. onConfirm takes no arguments, so confirming
 * relies on whatever state the caller holds.
 */
@Composable
fun TripArchitectMapPickerDialog(
    state: TripArchitectUiState,
    target: TripArchitectMapPickTarget,
    onClose: () -> Unit,
    onPreviewMapPoint: (Double, Double) -> Unit,
    onConfirm: () -> Unit
) {
    // Only basket items that have a geometry center are drawn; items without one are dropped
    // rather than placed anywhere.
    val basketPoints = state.basketItems.mapNotNull { it.geometrySummary?.center }
    val selectedPoint = state.activeMapPickerPoint
    val isStart = target == TripArchitectMapPickTarget.START
    // The START target uses the base wording in WALK_ONLY mode and the start wording in other
    // modes. The DESTINATION target always uses the destination wording.
    val title = when {
        isStart && state.selectedMode == PlannerMode.WALK_ONLY -> stringResource(R.string.architect_pick_base)
        isStart -> stringResource(R.string.architect_pick_start)
        else -> stringResource(R.string.architect_pick_destination)
    }
    val locationLocked = state.isActiveMapPickerLockedToCurrentLocation
    // While the start is being picked, the live selection replaces the start marker. Otherwise the
    // saved mapStartPoint is shown, so picking a destination still shows the stored start next to
    // the new tap.
    val startReference = if (target == TripArchitectMapPickTarget.START) {
        selectedPoint
    } else {
        state.mapStartPoint
    }
    val destinationReference = if (target == TripArchitectMapPickTarget.DESTINATION) {
        selectedPoint
    } else {
        state.mapDestinationPoint
    }

    // usePlatformDefaultWidth = false lets the Surface below fill the screen instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // systemBarsPadding keeps the header and buttons clear of the status and navigation
            // bars, because the dialog covers the whole screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                        Text(text = title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        // The lock takes precedence over a selected point, so a coordinate is not
                        // shown while the start is locked to the current location, even if
                        // selectedPoint is set.
                        val subtitle = when {
                            locationLocked -> stringResource(R.string.architect_start_locked_current_location)
                            selectedPoint != null -> selectedPoint.asCompactCoordinate()
                            else -> stringResource(R.string.architect_tap_map_confirm)
                        }
                        Text(
                            subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                    }
                    TextButton(onClick = onClose) {
                        Text(stringResource(R.string.architect_cancel))
                    }
                }

                // weight(1f) gives the map all the height left over after the header row and the
                // button row.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
                    )
                ) {
                    TripArchitectMapView(
                        startPoint = startReference,
                        destinationPoint = destinationReference,
                        basketPoints = basketPoints,
                        onMapPointPicked = onPreviewMapPoint,
                        routePoints = buildList {
                            startReference?.let { add(it) }
                            addAll(basketPoints)
                            destinationReference?.let { add(it) }
                        },
                        isPickEnabled = !locationLocked,
                        visibleLayers = state.visibleLayers,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    OutlinedButton(
                        onClick = onClose,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(stringResource(R.string.architect_cancel))
                    }
                    // The button is enabled when the start is locked, with no tap needed, or once
                    // a point is selected. With neither, it stays disabled.
                    Button(
                        onClick = onConfirm,
                        enabled = locationLocked || selectedPoint != null,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(stringResource(R.string.architect_use_this_point))
                    }
                }
            }
        }
    }
}

/**
 * Nothing is drawn and no listener runs until the style has loaded and mapReady turns true. Every
 * effect below returns early before that and runs again when mapReady changes.
 */
@Composable
fun TripArchitectMapView(
    startPoint: GeoPoint?,
    destinationPoint: GeoPoint?,
    basketPoints: List<GeoPoint>,
    basketItems: List<TripBasketItem> = emptyList(),
    onMapPointPicked: (Double, Double) -> Unit,
    suggestionPoints: List<GeoPoint> = emptyList(),
    suggestionItems: List<TripArchitectSuggestion> = emptyList(),
    routePoints: List<GeoPoint> = emptyList(),
    routeVariants: List<TripArchitectRouteVariantUi> = emptyList(),
    selectedRouteVariantId: String? = null,
    isPickEnabled: Boolean = true,
    isInteractive: Boolean = true,
    visibleLayers: Set<TripArchitectMapLayer> = defaultVisibleTripArchitectLayers(),
    onVisibleBoundsChanged: (ServerDiscoveryBoundingBoxDto) -> Unit = {},
    onSuggestionSelected: (String?) -> Unit = {},
    onBasketItemSelected: (String?) -> Unit = {},
    cameraPaddingHorizontalPx: Int = 0,
    cameraPaddingTopPx: Int = 0,
    cameraPaddingBottomPx: Int = 0,
    cameraFitKey: String? = null,
    modifier: Modifier = Modifier
) {
    // The listeners are added once and outlive recompositions, so they read these holders at tap
    // time. Capturing the parameters directly would keep calling the first callbacks and reading
    // the first suggestion list.
    val latestOnMapPointPicked = rememberUpdatedState(onMapPointPicked)
    val latestIsPickEnabled = rememberUpdatedState(isPickEnabled)
    val latestSuggestionItems = rememberUpdatedState(suggestionItems)
    val latestOnSuggestionSelected = rememberUpdatedState(onSuggestionSelected)
    val latestOnBasketItemSelected = rememberUpdatedState(onBasketItemSelected)
    val latestOnVisibleBoundsChanged = rememberUpdatedState(onVisibleBoundsChanged)

    val context = LocalContext.current
    val mapView = rememberManagedMapLibreMapView(
        screen = "trip_architect_map"
    )

    // mapLibreMap and mapReady are set together in the style-loaded callback. The effects check
    // both, returning early if either is missing.
    var mapLibreMap by remember { mutableStateOf<MapLibreMap?>(null) }
    var mapReady by remember { mutableStateOf(false) }
    // This flag keeps a later run of the effect below from adding a second set of click and camera
    // listeners to the same map.
    var clickListenerInstalled by remember { mutableStateOf(false) }
    val lastRenderedCameraFitKey = remember { mutableStateOf<String?>(null) }

    // The flag is set before the listeners are added, so a relaunch of this effect cannot attach
    // them twice.
    LaunchedEffect(mapReady) {
        if (!mapReady || clickListenerInstalled) return@LaunchedEffect
        val map = mapLibreMap ?: return@LaunchedEffect
        clickListenerInstalled = true
        // Each branch clears the other selection before setting its own, so at most one basket
        // item or suggestion stays selected. Every path returns true, marking the click as
        // consumed.
        map.addOnMapClickListener { point ->
            val screenPoint: PointF = map.projection.toScreenLocation(point)
            // Only the named layer is searched at the tapped pixel, and when markers overlap the
            // first feature returned is used.
            val basketLayerFeatures = map.queryRenderedFeatures(
                screenPoint,
                "architect-basket-layer"
            )
            val basketItemId = basketLayerFeatures.firstOrNull()
                ?.properties()
                ?.get("itemId")
                ?.asString
            // A missing or blank itemId falls through to the suggestion check instead of selecting
            // an empty id.
            if (!basketItemId.isNullOrBlank()) {
                latestOnSuggestionSelected.value(null)
                latestOnBasketItemSelected.value(basketItemId)
                return@addOnMapClickListener true
            }
            val suggestionFeatures = map.queryRenderedFeatures(
                screenPoint,
                "architect-suggestion-layer"
            )
            val suggestionIndex = suggestionFeatures.firstOrNull()
                ?.properties()
                ?.get("index")
                ?.asInt
            // For example, index 2 with items [A without a point, B, C] filters to [B, C] and
            // picks C. Index 0 or an index past the end gives null and falls through to the point
            // pick.
            if (suggestionIndex != null && latestSuggestionItems.value.isNotEmpty()) {
                // Suggestion features carry a 1-based index into the suggestion items that have a point.
                val pickedSuggestion = latestSuggestionItems.value
                    .filter { it.point != null }
                    .getOrNull(suggestionIndex - 1)
                if (pickedSuggestion != null) {
                    latestOnBasketItemSelected.value(null)
                    latestOnSuggestionSelected.value(pickedSuggestion.suggestionId)
                    return@addOnMapClickListener true
                }
            }
            // With picking disabled, a tap on empty map still clears both selections but reports
            // no coordinate.
            if (latestIsPickEnabled.value) {
                latestOnBasketItemSelected.value(null)
                latestOnSuggestionSelected.value(null)
                latestOnMapPointPicked.value(point.latitude, point.longitude)
            } else {
                latestOnBasketItemSelected.value(null)
                latestOnSuggestionSelected.value(null)
            }
            true
        }
        // A box that clamps to zero width or height is dropped, so the bounds callback never
        // receives an empty area.
        map.addOnCameraIdleListener {
            map.projection.visibleRegion.latLngBounds
                .toServerDiscoveryBoundingBoxOrNull()
                ?.let { bbox ->
                    latestOnVisibleBoundsChanged.value(bbox)
                }
        }
    }

    // This keeps the gesture flags in step with later isInteractive changes. The style callback
    // below sets the same flags on first load, because this effect returns early until then.
    LaunchedEffect(mapReady, isInteractive) {
        if (!mapReady) return@LaunchedEffect
        val map = mapLibreMap ?: return@LaunchedEffect
        map.uiSettings.isZoomGesturesEnabled = isInteractive
        map.uiSettings.isScrollGesturesEnabled = isInteractive
        map.uiSettings.isRotateGesturesEnabled = isInteractive
        map.uiSettings.isTiltGesturesEnabled = isInteractive
    }

    // The single horizontal value is used for both the left and right padding.
    LaunchedEffect(mapReady, cameraPaddingHorizontalPx, cameraPaddingTopPx, cameraPaddingBottomPx) {
        if (!mapReady) return@LaunchedEffect
        val map = mapLibreMap ?: return@LaunchedEffect
        map.setPadding(
            cameraPaddingHorizontalPx,
            cameraPaddingTopPx,
            cameraPaddingHorizontalPx,
            cameraPaddingBottomPx
        )
    }

    // A change in any listed input redraws all sources and layers in one call. Keys are compared
    // by equality, so a new list with equal contents does not start a redraw.
    LaunchedEffect(
        startPoint,
        destinationPoint,
        basketPoints,
        mapReady,
        suggestionPoints,
        suggestionItems,
        routePoints,
        routeVariants,
        selectedRouteVariantId,
        cameraFitKey,
        visibleLayers
    ) {
        if (!mapReady) return@LaunchedEffect
        val map = mapLibreMap ?: return@LaunchedEffect
        // Points of the suggestion items win; the plain suggestion points are the fallback.
        val effectiveSuggestionPoints = suggestionItems.mapNotNull { it.point }.ifEmpty { suggestionPoints }
        // With no key, every redraw refits the camera. With a key, a refit happens only when the
        // key differs from the last rendered one: passing "trip-1" twice fits once, and then
        // "trip-2" fits again.
        val shouldUpdateCamera = cameraFitKey == null || cameraFitKey != lastRenderedCameraFitKey.value
        withContext(Dispatchers.Main) {
            updateTripArchitectMapStyle(
                map = map,
                startPoint = startPoint,
                destinationPoint = destinationPoint,
                basketPoints = basketPoints,
                basketItems = basketItems,
                renderedSuggestionPoints = effectiveSuggestionPoints,
                routePoints = routePoints,
                routeVariants = routeVariants,
                selectedRouteVariantId = selectedRouteVariantId,
                shouldFitCamera = shouldUpdateCamera,
                visibleLayers = visibleLayers,
                cameraFitKey = cameraFitKey,
                lastCameraFitKey = lastRenderedCameraFitKey
            )
        }
    }

    // The factory runs once, so only the first isInteractive and padding values reach the style
    // callback. Later changes arrive through the effects above.
    AndroidView(
        modifier = modifier,
        factory = {
            mapView.apply {
                // The map is published to state only after setStyle completes, so the effects
                // never work on a map whose style is not loaded.
                getMapAsync { map ->
                    map.setStyle("https://tiles.openfreemap.org/styles/liberty") { _ ->
                        map.uiSettings.isZoomGesturesEnabled = isInteractive
                        map.uiSettings.isScrollGesturesEnabled = isInteractive
                        map.uiSettings.isRotateGesturesEnabled = isInteractive
                        map.uiSettings.isTiltGesturesEnabled = isInteractive
                        map.setPadding(
                            cameraPaddingHorizontalPx,
                            cameraPaddingTopPx,
                            cameraPaddingHorizontalPx,
                            cameraPaddingBottomPx
                        )
                        // Zoom is limited to 0 through 22, and the camera starts at a fixed
                        // position at zoom 6 before any fit.
                        map.setMinZoomPreference(0.0)
                        map.setMaxZoomPreference(22.0)
                        map.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(55.2, 23.9),
                                6.0
                            )
                        )
                        mapLibreMap = map
                        mapReady = true
                    }
                }
            }
        }
    )
}

/**
 * Taking min and max means the corners can arrive in either order, and clamping keeps values
 * inside valid longitude and latitude ranges. For example, longitudes 170 and 190 become minLon
 * 170 and maxLon 180.
 */
private fun LatLngBounds.toServerDiscoveryBoundingBoxOrNull(): ServerDiscoveryBoundingBoxDto? {
    val minLon = min(southWest.longitude, northEast.longitude).coerceIn(-180.0, 180.0)
    val maxLon = max(southWest.longitude, northEast.longitude).coerceIn(-180.0, 180.0)
    val minLat = min(southWest.latitude, northEast.latitude).coerceIn(-90.0, 90.0)
    val maxLat = max(southWest.latitude, northEast.latitude).coerceIn(-90.0, 90.0)
    // Zero or negative width or height returns null. For example, two longitudes that both clamp
    // to 180 give minLon equal to maxLon, so that box never reaches onVisibleBoundsChanged.
    if (minLon >= maxLon || minLat >= maxLat) return null
    return ServerDiscoveryBoundingBoxDto(
        minLon = minLon,
        minLat = minLat,
        maxLon = maxLon,
        maxLat = maxLat
    )
}
