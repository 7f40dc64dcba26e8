/*
 * Shows one stored trip as a MapLibre map above a scrollable details column, with an optional
 * photo gallery, all driven by a TripDetailViewModel store that the screen subscribes to. Input
 * flows one way: row taps, map taps and gallery gestures call view model methods, and the
 * resulting TripDetailUiState recomposes the list, the map layers and the gallery. The map
 * composable holds the MapLibreMap in a state reference that is filled only once the style has
 * loaded, and the layer and camera effects wait for that reference. Gallery photos come from POIs
 * that have a photo, and one key function both opens and matches them.
 */
package com.example.tripforfun

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import pro.respawn.flowmvi.compose.dsl.subscribe

private const val TRIP_DETAIL_MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"
/**
 * Map taps query only features on the layer with this id. The number stored in a feature's index
 * property selects the POI.
 */
private const val TRIP_DETAIL_POI_LAYER_ID = "poi-circle-layer"

/**
 * A trip stored on this phone over the map: its track and numbered POIs, the POI list (a tap focuses the map on
 * it), the POI photos in a gallery, and adding the trip to the plan. [autoCenterOnLocationOpenVersion] is the
 * navigation's open count: each new opening builds a fresh map fitted to the trip.
 */
@Composable
fun TripDetailScreen(
    tripId: String,
    autoCenterOnLocationOpenVersion: Long,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The key includes the trip id, so opening another trip gets its own view model instead of
    // reusing one built for an earlier id.
    val viewModel: TripDetailViewModel = viewModel(key = "trip-detail-$tripId", factory = TripDetailViewModel.Factory(context, tripId))
    // Turns the store's state into Compose state and handles one-off actions. Toast messages are
    // localized against the current context.
    val state by viewModel.container.store.subscribe { action ->
        when (action) {
            is TripDetailAction.ShowToast -> Toast.makeText(context, action.message.localized(context), Toast.LENGTH_SHORT).show()
        }
    }
    val trip = state.tripInfo
    // Recomputed only when the trip changes. POIs without a photo are left out, so gallery
    // positions need not match POI positions.
    val photos = remember(trip) { trip?.pois.orEmpty().mapNotNull { it.toGalleryPhoto() } }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                TextButton(onClick = onBack, modifier = Modifier.testTag("trip-detail-back")) { Text("←") }
                Text(
                    trip?.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.trip_detail_title_fallback),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
            }
            TripDetailMap(state, autoCenterOnLocationOpenVersion, viewModel)
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                when {
                    // The spinner shows only while loading with no trip yet, so a reload keeps the
                    // loaded trip on screen. Without a trip and not loading, the error text,
                    // possibly empty, appears with a retry button.
                    state.isLoading && trip == null -> CircularProgressIndicator()
                    trip == null -> {
                        Text(state.errorMessage?.localized(context).orEmpty())
                        TextButton(onClick = viewModel::reload) { Text(stringResource(R.string.common_retry)) }
                    }
                    else -> {
                        state.statistics?.let { stats ->
                            Text("${formatUserDistance(stats.totalDistanceMeters)} · ${formatUserSpeedKmh(stats.averageSpeedKmh)}")
                        }
                        Text(stringResource(R.string.trip_detail_points_count, trip.trackPoints.size))
                        // Disabled while isSavingToBuilder is set, so the button cannot be pressed
                        // again until the state clears it.
                        Button(onClick = SaveToBuilderAction(viewModel), enabled = !state.isSavingToBuilder) {
                            Text(stringResource(R.string.trip_detail_add_to_plan))
                        }
                        // The index passed on is the position in trip.pois, the same index that
                        // selectedPoiIndex and focusPoi use, not the POI's orderIndex.
                        trip.pois.forEachIndexed { index, poi ->
                            TripDetailPoiRow(
                                poi = poi,
                                selected = index == state.selectedPoiIndex,
                                onClick = { viewModel.focusPoi(index) },
                                onPhotoClick = { poi.toGalleryPhoto()?.let { viewModel.openPoiPhoto(it.galleryPhotoKey()) } },
                            )
                        }
                    }
                }
            }
        }
        // The gallery overlays the bottom of the Box only when some POI has a photo and the sheet
        // is not hidden.
        if (photos.isNotEmpty() && state.gallerySheetState != GallerySheetState.HIDDEN) {
            FeedPhotoGallery(
                photos = photos,
                sheetState = state.gallerySheetState,
                expandedHeight = 360.dp,
                onSheetStateChange = GallerySheetStateSetter(viewModel),
                onPhotoClick = { photo -> viewModel.openPoiPhoto(photo.galleryPhotoKey()) },
                selectedPhotoKey = state.galleryFocusedPhotoKey,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }

    // A photo opened from the list or the gallery strip shows full screen until it is closed.
    val focusedKey = state.galleryFocusedPhotoKey
    // An unknown focused key opens at the first photo through coerceAtLeast(0). Dismissing drops
    // the sheet back to PEEK, not HIDDEN.
    if (state.gallerySheetState == GallerySheetState.EXPANDED && focusedKey != null && photos.isNotEmpty()) {
        PhotoGalleryDialog(
            photos = photos,
            initialIndex = photos.indexOfFirst { it.galleryPhotoKey() == focusedKey }.coerceAtLeast(0),
            tripTitle = trip?.title,
            onDismiss = { viewModel.setGallerySheetState(GallerySheetState.PEEK) },
        )
    }
}

/** The map: the track and POIs (TrackLayerUpdate), the selected POI's ring, and a tap on a POI selects it. */
@Composable
private fun TripDetailMap(state: TripDetailUiState, openVersion: Long, viewModel: TripDetailViewModel) {
    // The view is keyed by the open version, so each new opening creates a new map view, and with
    // it a new mapRef and new effects.
    val mapView = rememberManagedMapLibreMapView(screen = "TripDetail", key = openVersion)
    // Stays null until the style has loaded, which keeps the layer and camera effects below idle.
    val mapRef = remember(mapView) { mutableStateOf<MapLibreMap?>(null) }
    val trip = state.tripInfo
    val selectedPoi = state.selectedPoiIndex?.let { trip?.pois?.getOrNull(it) }
    // Passed on as State, so TrackLayerUpdate can read the current selection without the track
    // effect restarting.
    val currentSelectedPoi = rememberUpdatedState(selectedPoi)
    // A callback that does nothing, because this screen does not use POI screen positions.
    val currentOnPoiScreenPositionChange = rememberUpdatedState<(Offset?) -> Unit> { }
    // Runs once per map view: it registers the tap listener, loads the style, and then publishes
    // the map.
    LaunchedEffect(mapView) {
        mapView.getMapAsync { map ->
            map.addOnMapClickListener { point ->
                val feature = map.queryRenderedFeatures(map.projection.toScreenLocation(point), TRIP_DETAIL_POI_LAYER_ID).firstOrNull()
                // The feature's index is taken as 1-based, so 1 selects POI 0. A tap without a POI
                // feature or without an index returns false, leaving the tap unconsumed.
                val number = feature?.getNumberProperty("index")?.toInt() ?: return@addOnMapClickListener false
                viewModel.selectPoi(number - 1)
                true
            }
            // Setting mapRef only in the style callback keeps layers from being added before a
            // style exists.
            map.setStyle(TRIP_DETAIL_MAP_STYLE_URL) { mapRef.value = map }
        }
    }
    val map = mapRef.value
    // Redraws the track and POIs whenever the map becomes ready or the trip changes.
    LaunchedEffect(map, trip) {
        if (map != null && trip != null) {
            TrackLayerUpdate(map, trip.trackPoints, trip.tripType, trip.pois, currentSelectedPoi, currentOnPoiScreenPositionChange, mapRef).update()
        }
    }
    // Separate from the track effect, so a new selection redraws only the ring. It also runs when
    // the selection is null.
    LaunchedEffect(map, selectedPoi) {
        if (map != null) SelectedPoiLayerUpdate(map, selectedPoi).update()
    }
    // A focus request moves the camera to the POI it selected.
    LaunchedEffect(map, state.poiFocusRequestKey) {
        // Nothing to focus without a selected POI.
        val poi = selectedPoi ?: return@LaunchedEffect
        // A key of 0 or less means no focus request, so the first composition leaves the camera
        // alone. A request eases to zoom 16 over 600 ms.
        if (map != null && state.poiFocusRequestKey > 0) {
            map.easeCamera(CameraUpdateFactory.newLatLngZoom(LatLng(poi.lat, poi.lon), 16.0), 600)
        }
    }
    // The factory returns the remembered view, so recomposition reuses the same map.
    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxWidth().height(280.dp).testTag("trip-detail-map"))
}

/**
 * Numbers each POI as orderIndex + 1 and gives the selected one a larger style. A blank title
 * falls back to the type, a blank note to a placeholder, and a missing altitude to an unknown
 * label. Known altitudes show as whole meters.
 */
@Composable
private fun TripDetailPoiRow(poi: PoiPoint, selected: Boolean, onClick: () -> Unit, onPhotoClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "${poi.orderIndex + 1}. ${poi.title?.takeIf { it.isNotBlank() } ?: poi.type}",
                style = if (selected) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
            )
            Text(poi.note.takeIf { it.isNotBlank() } ?: stringResource(R.string.trip_detail_no_description))
            Text(
                poi.altitudeMeters?.let { stringResource(R.string.trip_detail_poi_altitude_meters, it.toInt()) }
                    ?: stringResource(R.string.trip_detail_poi_altitude_unknown),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only the thumbnail opens the photo; a tap elsewhere on the row focuses the POI.
        if (poi.photoUri != null) {
            CoilAsyncImage(
                model = feedImageRequest(poi.photoUri, maxWidthDp = 64, maxHeightDp = 64),
                contentDescription = stringResource(R.string.trip_detail_poi_photo),
                modifier = Modifier.size(64.dp).clickable(onClick = onPhotoClick),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(stringResource(R.string.trip_detail_no_photo), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A POI with a photo as the gallery shows it; keyed as the detail state matches it (remote id, else the photo). */
private fun PoiPoint.toGalleryPhoto(): RemotePoi? = photoUri?.let { photo ->
    RemotePoi(
        id = remoteId ?: photo,
        title = title,
        note = note,
        type = title?.takeIf { it.isNotBlank() } ?: type,
        lat = lat,
        lon = lon,
        imageUrl = photo,
        orderIndex = orderIndex,
        altitudeMeters = altitudeMeters,
        timestamp = timestamp,
    )
}
