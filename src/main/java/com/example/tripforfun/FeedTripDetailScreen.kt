/*
 * Shows one trip from the feed and drives it through a FeedTripDetailViewModel keyed by trip id.
 * The screen subscribes to the view model's store, renders its state, and turns its one-off
 * actions into three things: a message line, a social update sent back to the caller, or a
 * deletion followed by going back. FeedTripDetailMap owns a MapLibre MapView whose listeners are
 * registered once and read the latest state through rememberUpdatedState holders, while effects
 * keyed on the state redraw layers and move the camera. FeedTripDetailBody and SegmentChooser show
 * the trip, its social toggles, POI list and chosen segment, and their buttons call straight into
 * the view model.
 */
package com.example.tripforfun

import android.graphics.PointF
import android.view.MotionEvent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import pro.respawn.flowmvi.compose.dsl.subscribe

/**
 * Map style applied once the map object is ready; mapRef is only set in the callback of setStyle,
 * so the layer effect below does nothing until this style has loaded.
 */
private const val FEED_DETAIL_MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

/**
 * One shared trip over the feed: its route and POIs on the map, its photos and social state, adding the trip, a
 * POI or a segment chosen with two handles to the plan, and deleting it when it is the viewer's own. Social changes
 * go back to the feed through [onTripSocialUpdated], a deletion through [onTripDeleted]; a new [mapOpenVersion] fits
 * the map to the trip again.
 */
@Composable
fun FeedTripDetailScreen(
    tripId: String,
    mapOpenVersion: Long,
    initialSocial: FeedSocialDto?,
    initialSegmentSelection: Boolean,
    onBack: () -> Unit,
    onTripSocialUpdated: (String, FeedSocialDto) -> Unit,
    onTripDeleted: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // The key holds one view model per trip id within the owner, so the factory arguments
    // (initialSocial, initialSegmentSelection) are only read when that view model is first
    // created; later changes to them do not reach an existing one.
    val viewModel: FeedTripDetailViewModel = viewModel(
        key = "feed-trip-$tripId",
        factory = FeedTripDetailViewModel.Factory(context, tripId, initialSocial, initialSegmentSelection),
    )
    var message by remember { mutableStateOf<FeedMessage?>(null) }
    // The subscribe handler may outlive a recomposition, so it reads the callbacks through these
    // holders and always calls the latest ones the caller passed.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnTripSocialUpdated by rememberUpdatedState(onTripSocialUpdated)
    val currentOnTripDeleted by rememberUpdatedState(onTripDeleted)
    // subscribe gives the rendered state and runs the handler for each action the store emits; a
    // toast action only sets the message line, it shows no Android Toast.
    val state by viewModel.container.store.subscribe { action ->
        when (action) {
            is FeedTripDetailAction.ShowToast -> message = action.message
            is FeedTripDetailAction.SocialChanged -> currentOnTripSocialUpdated(action.tripId, action.social)
            FeedTripDetailAction.Deleted -> {
                // The caller is told of the deletion with this screen's own tripId before leaving,
                // so it can drop the trip from its list before it is shown again.
                currentOnTripDeleted(tripId)
                currentOnBack()
            }
        }
    }
    // Both are null until the view model has loaded the trip; the title falls back to an empty
    // string meanwhile.
    val trip = state.remoteTrip
    val tripInfo = state.tripInfo

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                TextButton(onClick = onBack, modifier = Modifier.testTag("detail-back")) { Text("←") }
                Text(trip?.title.orEmpty(), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            }
            FeedMessageLine(message)
            FeedTripDetailMap(state = state, mapOpenVersion = mapOpenVersion, viewModel = viewModel)
            // The POI photos: a strip, or one photo large once it is opened (a tap on a photo here or in the POI's bubble).
            if (state.galleryPhotos.isNotEmpty()) {
                FeedPhotoGallery(
                    photos = state.galleryPhotos,
                    sheetState = state.gallerySheetState,
                    expandedHeight = 360.dp,
                    onSheetStateChange = remember(viewModel) { SetGallerySheetStateAction(viewModel) },
                    onPhotoClick = { photo -> viewModel.openPoiPhoto(photo.galleryPhotoKey()) },
                    selectedPhotoKey = state.galleryFocusedPhotoKey,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                when {
                    // The spinner shows only while nothing has loaded yet; a reload with a trip
                    // already present keeps the old trip on screen instead.
                    state.isLoading && trip == null -> CircularProgressIndicator(modifier = Modifier.testTag("detail-loading"))
                    // Reached when loading has stopped but either the trip or its parsed info is
                    // missing; retry calls reload on the same view model.
                    trip == null || tripInfo == null -> {
                        Text(stringResource(R.string.feed_trip_not_found))
                        TextButton(onClick = viewModel::reload) { Text(stringResource(R.string.feed_retry)) }
                    }
                    else -> FeedTripDetailBody(state = state, trip = trip, tripInfo = tripInfo, viewModel = viewModel)
                }
            }
        }
        // Drawn after the Column inside the Box, so the panels lie on top of the whole screen
        // rather than taking space in it.
        state.commentsSheet?.let { sheet ->
            FeedCommentsPanel(
                sheet = sheet,
                currentUserId = state.currentUserId,
                onDraftChange = viewModel::updateCommentDraft,
                onSubmit = viewModel::submitComment,
                onDelete = viewModel::deleteComment,
                onLoadMore = viewModel::loadMoreComments,
                onDismiss = viewModel::dismissComments,
            )
        }
        state.likeUsersSheet?.let { sheet -> FeedLikesPanel(sheet, onDismiss = viewModel::dismissTripLikeUsers) }
    }

    // The confirm button is disabled while a delete is running, so a second tap cannot start
    // another delete; the Deleted action then closes the screen.
    if (state.showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { viewModel.setDeleteConfirmVisible(false) },
            title = { Text(stringResource(R.string.feed_delete_trip_title)) },
            text = { Text(stringResource(R.string.feed_delete_trip_message)) },
            confirmButton = {
                TextButton(onClick = viewModel::deleteTrip, enabled = !state.isDeleting, modifier = Modifier.testTag("detail-delete-confirm")) {
                    Text(stringResource(R.string.feed_comment_delete))
                }
            },
            dismissButton = { TextButton(onClick = { viewModel.setDeleteConfirmVisible(false) }) { Text("✕") } },
        )
    }
}

/**
 * The route, the chosen segment with its handles and the POIs; while choosing, a tap moves the active handle and a
 * handle can be dragged. The selected POI shows its bubble.
 */
@Composable
private fun FeedTripDetailMap(state: FeedTripDetailUiState, mapOpenVersion: Long, viewModel: FeedTripDetailViewModel) {
    val context = LocalContext.current
    // MapLibre.getInstance has to run before a MapView is built; both happen once, as the view is
    // remembered for the life of this composable.
    val mapView = remember {
        MapLibre.getInstance(context)
        MapView(context).apply { onCreate(null) }
    }
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    // Keyed on mapOpenVersion, so a new version makes a fresh state holding false; that new holder
    // is also a key of the layer effect below, which then runs again with the flag unset.
    val cameraFitted = remember(mapOpenVersion) { mutableStateOf(false) }
    // Which handle a finger is dragging, set on ACTION_DOWN over a handle and cleared on ACTION_UP
    // or ACTION_CANCEL; it is also passed to the layer update.
    val draggedSegmentHandle = remember { mutableStateOf<FeedTripSegmentHandle?>(null) }
    val currentState = rememberUpdatedState(state)
    // Null when no POI is selected or the index is outside the POI list, as getOrNull returns null
    // for it.
    val currentSelectedPoi = rememberUpdatedState(state.selectedPoiIndex?.let { state.tripInfo?.pois?.getOrNull(it) })
    var selectedPoiAnchor by remember { mutableStateOf<Offset?>(null) }
    // The bubble's screen anchor; written from map callbacks through this holder and read in the
    // Box below.
    val currentOnPoiScreenPositionChange = rememberUpdatedState<(Offset) -> Unit> { selectedPoiAnchor = it }
    // Remembered per view model so the touch listener, registered once, keeps calling objects
    // bound to this same view model.
    val beginSegmentHandleDrag = remember(viewModel) { BeginSegmentHandleDragAction(viewModel) }
    val moveSegmentHandle = remember(viewModel) { MoveSegmentHandleAction(viewModel) }
    val endSegmentHandleDrag = remember(viewModel) { EndSegmentHandleDragAction(viewModel) }
    // Ties the MapView's own lifecycle to this composable: started and resumed on entering, then
    // paused, stopped and destroyed in reverse order when it leaves.
    DisposableEffect(mapView) {
        mapView.onStart()
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }
    // Runs once per MapView, so each listener below is added a single time and must read changing
    // values through the holders above.
    LaunchedEffect(mapView) {
        mapView.getMapAsync { map ->
            map.addOnMapClickListener { point ->
                // While a segment is chosen, a tap moves the active handle to the nearest route point.
                if (currentState.value.isSegmentSelectionMode) {
                    viewModel.moveSegmentHandleToNearestPoint(point.latitude, point.longitude)
                    // Returning true consumes the tap; outside segment selection, false leaves the
                    // tap to the map's other click handling.
                    true
                } else {
                    false
                }
            }
            // While a segment is chosen, a handle pressed on the map follows the finger to the nearest route point.
            mapView.setOnTouchListener { _, event ->
                val screenPoint = PointF(event.x, event.y)
                // Only a press in selection mode looks for a handle under the finger; the
                // feature's handle property must be an entry name, as valueOf throws for any other
                // string.
                if (event.actionMasked == MotionEvent.ACTION_DOWN && currentState.value.isSegmentSelectionMode) {
                    draggedSegmentHandle.value = map.queryRenderedFeatures(screenPoint, "segment-handle-touch-layer").firstOrNull()
                        ?.getStringProperty("handle")?.let(FeedTripSegmentHandle::valueOf)
                    // Tells the view model a drag began, only when a handle was hit.
                    draggedSegmentHandle.value?.let(beginSegmentHandleDrag)
                }
                // No handle is held, so returning false lets the MapView handle the event itself
                // and pan or zoom as usual.
                if (draggedSegmentHandle.value == null) return@setOnTouchListener false
                when (event.actionMasked) {
                    // The finger's pixel position is turned into a latitude and longitude for the
                    // view model to place the handle on.
                    MotionEvent.ACTION_MOVE -> map.projection.fromScreenLocation(screenPoint).let { moveSegmentHandle(it.latitude, it.longitude) }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Cleared before the view model is told, so later moves of this gesture
                        // are ignored by the check above.
                        draggedSegmentHandle.value = null
                        endSegmentHandleDrag()
                    }
                }
                // Consumes every event of a handle drag, so the map does not pan under the finger
                // while a handle moves.
                true
            }
            // The selected POI's bubble stays on the POI as the camera moves.
            map.addOnCameraIdleListener { updateSelectedPoiScreenPosition(currentSelectedPoi, currentOnPoiScreenPositionChange, mapRef) }
            map.setStyle(FEED_DETAIL_MAP_STYLE_URL) { mapRef.value = map }
        }
    }
    val map = mapRef.value
    val tripInfo = state.tripInfo
    // Redraws the layers when the map becomes ready, the trip changes, the segment or its mode
    // changes, a drag starts or ends, the selection changes, or cameraFitted is renewed by a new
    // mapOpenVersion.
    LaunchedEffect(map, tripInfo, state.segmentStartIndex, state.segmentEndIndex, state.isSegmentSelectionMode, state.isSegmentHandleDragging, state.selectedPoiIndex, cameraFitted) {
        if (map != null && tripInfo != null) {
            updateFeedDetailMapLayers(
                map = map,
                trackPoints = tripInfo.trackPoints,
                tripType = state.tripType,
                routeActivity = state.remoteTrip?.routeActivity,
                segmentStartIndex = state.segmentStartIndex,
                segmentEndIndex = state.segmentEndIndex,
                isSegmentSelectionMode = state.isSegmentSelectionMode,
                pois = tripInfo.pois,
                draggedSegmentHandle = draggedSegmentHandle,
                cameraFitted = cameraFitted,
                currentSelectedPoi = currentSelectedPoi,
                currentOnPoiScreenPositionChange = currentOnPoiScreenPositionChange,
                mapRef = mapRef,
            )
        }
    }
    // A focus request (a tap on a POI in the list) moves the camera to the POI it selected.
    LaunchedEffect(map, state.poiFocusRequestKey) {
        // With no valid selection there is nowhere to move the camera, so the request is ignored.
        val poi = currentSelectedPoi.value ?: return@LaunchedEffect
        // focusPoiState raises the key only for a valid index, so tapping the same POI twice gives
        // keys 1 then 2 and eases the camera both times; a key of 0 moves nothing.
        if (map != null && state.poiFocusRequestKey > 0) {
            // Eases to zoom 16 centered on the POI over 600 milliseconds.
            map.easeCamera(CameraUpdateFactory.newLatLngZoom(LatLng(poi.lat, poi.lon), 16.0), 600)
        }
    }
    Box(modifier = Modifier.fillMaxWidth().height(260.dp)) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize().testTag("detail-map"))
        val selectedPoi = currentSelectedPoi.value
        val anchor = selectedPoiAnchor
        // The bubble needs both a selected POI and an anchor from the map; clearing the selection
        // hides it even when an old anchor remains.
        if (selectedPoi != null && anchor != null) {
            AnchoredPoiBubble(
                poi = selectedPoi,
                anchor = anchor,
                onDismiss = { viewModel.selectPoi(null) },
                onPhotoClick = {
                    state.galleryPhotos.firstOrNull { it.imageUrl == selectedPoi.photoUri }?.let { viewModel.openPoiPhoto(it.galleryPhotoKey()) }
                },
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}

/**
 * Lays out the loaded trip under the map: the summary line, social toggles, the plan or segment
 * controls, the POI list and, for the viewer's own trip, delete.
 */
@Composable
private fun FeedTripDetailBody(state: FeedTripDetailUiState, trip: RemoteTrip, tripInfo: TripInfo, viewModel: FeedTripDetailViewModel) {
    val social = trip.social
    // Parts that are null are dropped before joining with " · "; the author falls back from
    // display name to username to a generic traveler label.
    Text(
        listOfNotNull(
            trip.author?.displayName ?: trip.username ?: stringResource(R.string.feed_author_traveler),
            formatUserDistance(trip.distanceMeters),
            stringResource(R.string.feed_poi_count, tripInfo.pois.size.toString()),
            stringResource(R.string.feed_track_points_count, tripInfo.trackPoints.size.toString()),
        ).joinToString(" · "),
    )
    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        // Like is disabled while a like request is running; the second action opens the list of
        // users who liked the trip.
        FeedLikeControl(social, !state.isReactingLike, ToggleLikeAction(viewModel), ShowTripLikeUsersAction(viewModel), Modifier.testTag("detail-like"))
        TextButton(onClick = OpenCommentsAction(viewModel), modifier = Modifier.testTag("detail-comments")) {
            Text(stringResource(R.string.feed_comments_count, social.commentCount.toString()))
        }
        // Each toggle is disabled only while its own request runs, and its label shows the undo
        // text when the current user has already saved, recommended or verified.
        TextButton(onClick = viewModel::toggleSave, enabled = !state.isReactingSave) {
            Text(stringResource(if (social.savedByCurrentUser) R.string.feed_unsave_count else R.string.feed_save_count, social.saveCount.toString()))
        }
        TextButton(onClick = viewModel::toggleRecommend, enabled = !state.isReactingRecommend) {
            Text(
                stringResource(
                    if (social.recommendedByCurrentUser) R.string.feed_unrecommend_count else R.string.feed_recommend_count,
                    social.recommendationCount.toString(),
                ),
            )
        }
        TextButton(onClick = viewModel::toggleVerifiedVisit, enabled = !state.isReactingVerifiedVisit) {
            Text(
                stringResource(
                    if (social.verifiedByCurrentUser) R.string.feed_unverify_visit_count else R.string.feed_verify_visit_count,
                    social.verifiedVisitCount.toString(),
                ),
            )
        }
    }
    // Segment selection replaces the plan buttons with the chooser until it is cancelled or leaves
    // that mode.
    if (state.isSegmentSelectionMode) {
        SegmentChooser(state = state, tripInfo = tripInfo, viewModel = viewModel)
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = viewModel::saveToBuilder, enabled = !state.isSavingToBuilder, modifier = Modifier.testTag("detail-plan")) {
                Text(stringResource(if (state.isSavingToBuilder) R.string.feed_saving_to_plan else R.string.feed_add_to_plan))
            }
            Button(onClick = viewModel::startSegmentSelection, modifier = Modifier.testTag("detail-segment")) {
                Text(stringResource(R.string.feed_select_segment))
            }
        }
    }
    // A tap on a row calls focusPoi, which selects the POI and raises the focus key so the map
    // eases to it.
    tripInfo.pois.forEachIndexed { index, poi ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().testTag("detail-poi-$index").clickable { viewModel.focusPoi(index) },
        ) {
            // A blank or missing title falls back to the POI type label; for example index 0
            // titled "  Lake " reads "1. Lake", and " ●" is appended when it is the selected POI.
            Text(
                "${index + 1}. " + (poi.title?.trim()?.takeIf { it.isNotBlank() } ?: localizedPoiTypeLabel(poi.type)) +
                    if (state.selectedPoiIndex == index) " ●" else "",
                modifier = Modifier.weight(1f),
            )
            // One flag covers all POIs, so every POI's add button is disabled while any single POI
            // is being saved.
            TextButton(onClick = { viewModel.savePoiToBuilder(index) }, enabled = !state.isSavingPoiToBuilder) {
                Text(stringResource(R.string.places_add_short_plan))
            }
        }
    }
    // Delete only opens the confirmation dialog; the deletion itself starts from its confirm
    // button.
    if (state.isOwnTrip) {
        TextButton(onClick = { viewModel.setDeleteConfirmVisible(true) }, enabled = !state.isDeleting, modifier = Modifier.testTag("detail-delete")) {
            Text(stringResource(R.string.common_delete))
        }
    }
}

/** The two handles of the segment being chosen, what it holds, and adding it to the plan. */
@Composable
private fun SegmentChooser(state: FeedTripDetailUiState, tripInfo: TripInfo, viewModel: FeedTripDetailViewModel) {
    val points = tripInfo.trackPoints
    // The inclusive index range between the two handles, or null when the helper finds no usable
    // range.
    val range = selectedFeedSegmentRange(points, state.segmentStartIndex, state.segmentEndIndex)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.testTag("segment-chooser")) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per handle in entry order, START labelled A and the other B; the chosen one
            // is the handle a map tap moves.
            FeedTripSegmentHandle.entries.forEach { handle ->
                FilterChip(
                    selected = state.activeSegmentHandle == handle,
                    onClick = { viewModel.selectSegmentHandle(handle) },
                    label = { Text(if (handle == FeedTripSegmentHandle.START) "A" else "B") },
                    modifier = Modifier.testTag("segment-handle-${handle.name}"),
                )
            }
        }
        // While a handle is dragged, or there is no range, the summary is not computed and a
        // dragging text shows instead.
        if (state.isSegmentHandleDragging || range == null) {
            Text(stringResource(R.string.feed_segment_summary_dragging))
        } else {
            // subList excludes its end, so last + 1 keeps the inclusive range; for a range 3..5
            // this gives points 3, 4 and 5.
            val segmentPoints = points.subList(range.first, range.last + 1)
            // Sums the haversine distance of each consecutive pair; points 3, 4 and 5 give the
            // legs 3 to 4 and 4 to 5, and a single point gives 0.
            val distance = segmentPoints.zipWithNext().sumOf { (a, b) -> MapProcessing.haversineDistance(a.lat, a.lon, b.lat, b.lon) }
            // A POI counts when its nearest route index lies inside the range; a null nearest
            // index does not count.
            val poiCount = tripInfo.pois.count { poi -> points.nearestRouteIndex(poi.lat, poi.lon)?.let { it in range } == true }
            Text(
                stringResource(R.string.feed_segment_summary, formatUserDistance(distance), poiCount.toString()),
                modifier = Modifier.testTag("segment-summary"),
            )
            if (poiCount == 0) Text(stringResource(R.string.feed_segment_no_pois))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = SaveSelectedSegmentToBuilderAction(viewModel),
                enabled = !state.isSavingSegmentToBuilder,
                modifier = Modifier.testTag("segment-plan"),
            ) { Text(stringResource(if (state.isSavingSegmentToBuilder) R.string.feed_saving_to_plan else R.string.feed_add_to_plan)) }
            // Leaves segment selection, labelled as using the full route.
            TextButton(onClick = CancelSegmentSelectionAction(viewModel)) { Text(stringResource(R.string.feed_use_full_route)) }
        }
    }
}
