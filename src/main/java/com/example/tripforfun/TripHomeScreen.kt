/*
 * Builds the trip home screen: a full-screen MapLibre map with the recording, plan and POI
 * buttons, plus dialogs for naming a trip, editing a POI, picking a photo source and showing
 * errors. TripScreen collects state from two view models. One-off effects from the recording view
 * model either show a toast or store a camera target URI string; a LaunchedEffect keyed on that
 * string then launches the camera or asks for camera permissions first, and
 * onCameraPermissionResult finishes the job. Each location permission result bumps a counter that
 * TripLiveMapPanel uses as a remember key, so it rechecks the permission and restarts the live map
 * observation. HomeMapView owns the map view and recenters on the user while following; where a
 * touch turns following off, it turns back on 15 seconds after the last touch. Map clicks on POI
 * features are mapped back to POI ids through the 1-based index property that buildHomePoiGeoJson
 * writes.
 */
package com.example.tripforfun

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import pro.respawn.flowmvi.compose.dsl.subscribe

// Wires the view models, the state subscriptions and the photo and permission
// launchers, then draws the map and controls, the trip naming dialog, the POI
// editor dialog, the existing-photo dialog and the error dialog.
@Composable
fun TripScreen(
    onSwipeToNextPage: () -> Unit = {},
    // Opens the active plan in the planner; both plan buttons use it.
    openTripArchitect: () -> Unit = {}
) {
    // Read once per composition. It is passed down to the click lambdas, the permission checks and
    // the view model factories.
    val context            = LocalContext.current
    val coroutineScope     = rememberCoroutineScope()
    val poiTypes           = defaultPoiTypeOptions()
    // Both view models are built from the application context, not the activity. They are scoped
    // to the current ViewModelStoreOwner, so their state outlives recomposition and configuration
    // changes.
    val recordingViewModel = viewModel<TripRecordingViewModel>(
        factory = TripRecordingViewModel.Factory(context.applicationContext)
    )
    val liveMapViewModel   = viewModel<TripLiveMapViewModel>(
        factory = TripLiveMapViewModel.Factory(context.applicationContext)
    )

    // ── State ──────────────────────────────────────────────────────────────────

    val pendingPoiCameraLaunchUriString = rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the capture URI for a POI that is already saved, kept apart from the pending-POI
    // string above. Both survive activity recreation, so a pending camera request is not lost
    // while the permission dialog is up.
    val existingPoiCameraLaunchUriString = rememberSaveable { mutableStateOf<String?>(null) }
    // A counter whose value carries no meaning. Each change only forces TripLiveMapPanel to
    // re-read the fine-location permission, because it is that panel's remember key.
    val locationPermissionRefreshKey   = remember { mutableIntStateOf(0) }

    // The effect handler only records a URI string for the two camera effects. The actual launch
    // happens in the LaunchedEffects below, which react to the change of that string.
    val recordingState by recordingViewModel.subscribe { effect ->
        when (effect) {
            is TripRecordingAction.ShowToast ->
                Toast.makeText(context, effect.message.localized(context), Toast.LENGTH_SHORT).show()
            is TripRecordingAction.LaunchPendingPoiCamera ->
                pendingPoiCameraLaunchUriString.pendingPoiCameraUri = effect.uriString
            is TripRecordingAction.LaunchExistingPoiCamera ->
                existingPoiCameraLaunchUriString.existingPoiCameraUri = effect.uriString
        }
    }
    // Kept as a State and not unwrapped here, so only tripScreenContent, which reads .value,
    // recomposes when the live map state changes.
    val liveMapState   = liveMapViewModel.subscribe()

    // These are snapshots of the recording state for this composition. Lambdas that capture them
    // see the value from the composition in which they were created.
    val currentTripId                  = recordingState.currentTripId
    val showPoiDialog                  = recordingState.showPoiDialog
    val poiDraft                       = recordingState.poiDraft
    val isTracking                     = recordingState.isTracking
    val errorMessage                   = recordingState.errorMessage
    val isPreparingPoi                 = recordingState.isPreparingPoi
    val isProcessingPoiPhoto           = recordingState.isProcessingPoiPhoto
    val isSavingPoi                    = recordingState.isSavingPoi
    val existingPoiPhotoTargetId       = recordingState.existingPoiPhotoTargetId
    val showExistingPoiPhotoChoice     = recordingState.showExistingPoiPhotoChoice

    // Remembered so that one request instance is reused. poiPhotoButton keys its click lambda on
    // it, and a fresh object on each recomposition would rebuild that lambda every time.
    val imagePickerRequest             = remember {
        PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly)
    }

    // ── Launchers ──────────────────────────────────────────────────────────────

    val pendingPoiGalleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) recordingViewModel.importPendingPoiPhotoFromSource(uri.toString()) }

    // When no existing POI is targeted, the result is ignored entirely: no photo is saved and the
    // choice is not dismissed. A cancelled pick (null uri) dismisses the photo choice instead of
    // saving.
    val poiPhotoGalleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        existingPoiPhotoTargetId?.let { poiId ->
            if (uri != null) recordingViewModel.saveExistingPoiPhotoFromSource(poiId, uri.toString())
            else recordingViewModel.dismissExistingPoiPhotoChoice()
        }
    }

    // Finishes a pending-POI capture with whatever result the camera contract returns, whether it
    // succeeded or failed.
    val pendingPoiCameraLauncher = rememberLauncherForActivityResult(GrantingTakePictureWithResult()) {
        result -> recordingViewModel.completePendingPoiCameraCapture(result)
    }

    // Same as the pending launcher, but reports the result for a POI that already exists.
    val poiPhotoCameraLauncher = rememberLauncherForActivityResult(GrantingTakePictureWithResult()) {
        result -> recordingViewModel.completeExistingPoiCameraCapture(result)
    }

    // One shared launcher asks for camera permissions for both capture paths. Which path it serves
    // is decided later from which URI string is still stored.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // The same permission result serves both capture paths; the stored launch string is
        // cleared first and then either launched or completed as a failed capture, so no capture
        // is left waiting.
        onCameraPermissionResult(
            context, pendingPoiCameraLauncher, recordingViewModel, poiPhotoCameraLauncher,
            pendingPoiCameraLaunchUriString, existingPoiCameraLaunchUriString, permissions
        )
    }

    // Keyed on the stored string, so this effect runs each time a new URI arrives. It also runs
    // when the string is cleared, and then returns at once because the value is null.
    LaunchedEffect(pendingPoiCameraLaunchUriString.pendingPoiCameraUri) {
        // A null string means no capture is waiting; this happens on the first composition and
        // after every clear.
        val uriString = pendingPoiCameraLaunchUriString.pendingPoiCameraUri ?: return@LaunchedEffect
        // If parsing fails, the string is cleared and the capture is reported as failed. Without
        // that report the view model would keep waiting for a photo that never comes.
        val uri       = runCatching { Uri.parse(uriString) }.getOrNull() ?: run {
            pendingPoiCameraLaunchUriString.pendingPoiCameraUri = null
            recordingViewModel.completePendingPoiCameraCapture(CameraCaptureResult(false))
            return@LaunchedEffect
        }
        // When permissions are already in place, the string is cleared before the launch so that a
        // later recomposition cannot launch the camera a second time. Otherwise the string stays
        // stored on purpose, because onCameraPermissionResult needs it to know which capture to
        // resume.
        if (!shouldRequestCameraCapturePermissions(context)) {
            pendingPoiCameraLaunchUriString.pendingPoiCameraUri = null
            pendingPoiCameraLauncher.launch(uri)
        } else {
            cameraPermissionLauncher.launch(requiredCameraCapturePermissions())
        }
    }

    // Mirrors the pending-POI effect above for the photo of an already saved POI, with the same
    // rules for clearing the string and reporting a failed capture.
    LaunchedEffect(existingPoiCameraLaunchUriString.existingPoiCameraUri) {
        val uriString = existingPoiCameraLaunchUriString.existingPoiCameraUri ?: return@LaunchedEffect
        // An unparsable string ends the existing-POI capture as a failure, in the same way as for
        // the pending POI.
        val uri       = runCatching { Uri.parse(uriString) }.getOrNull() ?: run {
            existingPoiCameraLaunchUriString.existingPoiCameraUri = null
            recordingViewModel.completeExistingPoiCameraCapture(CameraCaptureResult(false))
            return@LaunchedEffect
        }
        // The string is kept while permissions are requested so the permission callback can resume
        // this capture.
        if (!shouldRequestCameraCapturePermissions(context)) {
            existingPoiCameraLaunchUriString.existingPoiCameraUri = null
            poiPhotoCameraLauncher.launch(uri)
        } else {
            cameraPermissionLauncher.launch(requiredCameraCapturePermissions())
        }
    }

    // ── My Trips auto-name state ───────────────────────────────────────────────

    val autoNameEnabled          = remember { mutableStateOf(readMyTripsAutoNameEnabled(context)) }
    // Saveable, like the camera strings above, so an open naming dialog and its inputs survive
    // when the activity is recreated.
    val showNameDialog           = rememberSaveable { mutableStateOf(false) }
    // The trip id waiting for a name. The name dialog shows only while this is non-null, and both
    // of its buttons and its dismissal set it back to null.
    val pendingTripId            = rememberSaveable { mutableStateOf<String?>(null) }
    // The text typed into the naming dialog. If it is left blank, startTripButton uses the default
    // name resource instead.
    val tripNameInput            = rememberSaveable { mutableStateOf("") }
    // The "don't ask again" checkbox in the dialog. Every way out of the dialog resets it to
    // false.
    val dontAskAgain             = rememberSaveable { mutableStateOf(false) }
    // The horizontal drag total of the current swipe gesture, in pixels. It is reset to 0 when a
    // swipe fires, when the drag ends and when it is cancelled.
    val homeSwipeAccumulator     = remember { mutableFloatStateOf(0f) }

    // ── Permissions / restore ──────────────────────────────────────────────────

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        onLocationPermissionResult(context, locationPermissionRefreshKey, permissions)
    }

    // Permissions are requested only when fine location is missing. On API 33 and later the
    // notification permission is requested with it.
    LaunchedEffect(Unit) {
        // Only fine location is checked. Granting coarse location alone still counts as missing,
        // so the request is shown again the next time this screen enters the composition.
        val hasLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // The Unit key means this check runs once each time the screen enters the composition, not
        // on every recomposition.
        if (!hasLocation) {
            permissionLauncher.launch(
                buildList {
                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                    add(Manifest.permission.ACCESS_COARSE_LOCATION)
                    // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so on older versions
                    // it is left out of the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        add(Manifest.permission.POST_NOTIFICATIONS)
                }.toTypedArray()
            )
        }
    }

    // Runs once each time the screen enters the composition, so the view model can restore a trip
    // that was being recorded before.
    LaunchedEffect(Unit) { recordingViewModel.restoreActiveTrip() }

    // ── Layout ─────────────────────────────────────────────────────────────────

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Start and stop go through the start button's action: without auto-naming, the name
        // dialog below is shown first and the trip starts from its Start button.
        tripScreenContent(
            recordingViewModel      = recordingViewModel,
            liveMapViewModel        = liveMapViewModel,
            liveMapState            = liveMapState,
            currentTripId           = currentTripId,
            isTracking              = isTracking,
            isPreparingPoi          = isPreparingPoi,
            autoNameEnabled         = autoNameEnabled,
            locationPermissionRefreshKey = locationPermissionRefreshKey,
            homeSwipeAccumulator    = homeSwipeAccumulator,
            onSwipeToNextPage       = onSwipeToNextPage,
            context                 = context,
            locationPermissionLauncher = permissionLauncher,
            scope                   = coroutineScope,
            pendingTripId           = pendingTripId,
            tripNameInput           = tripNameInput,
            showNameDialog          = showNameDialog,
            openTripArchitect       = openTripArchitect
        )
    }

    // ── Name Trip Dialog ───────────────────────────────────────────────────────

    if (showNameDialog.showNameDialog && pendingTripId.pendingTripId != null) {
        // Every way out clears pendingTripId and dontAskAgain. Only the Start button persists
        // the opt-out, both in state and in storage.
        AlertDialog(
            onDismissRequest = {
                showNameDialog.showNameDialog = false; pendingTripId.pendingTripId = null; dontAskAgain.dontAskAgain = false
            },
            confirmButton = {
                startTripButton(context, recordingViewModel, pendingTripId, tripNameInput, showNameDialog, dontAskAgain, autoNameEnabled)
            },
            dismissButton = { cancelTripButton(showNameDialog, pendingTripId, dontAskAgain) },
            title = { Text(stringResource(com.example.tripforfun.R.string.trip_name_dialog_title)) },
            text = { tripScreenColumnContent(
                tripNameInput         = tripNameInput,
                dontAskAgain          = dontAskAgain
            ) }
        )
    }

    // ── POI Dialog ─────────────────────────────────────────────────────────────

    if (showPoiDialog) {
        // Add-POI editor. While saving or while a photo is being processed, the confirm and
        // dismiss buttons are both disabled, and the confirm label shows what is in progress.
        PoiEditorDialog(
            title                     = stringResource(com.example.tripforfun.R.string.trip_poi_add_title),
            confirmLabel              = stringResource(when {
                // Saving comes first, so if both flags are set the label reads "saving", not
                // "preparing photo".
                isSavingPoi           -> com.example.tripforfun.R.string.common_saving
                // The order of checks decides the label. For example, isSavingPoi=false and
                // isProcessingPoiPhoto=true gives the "preparing photo" label.
                isProcessingPoiPhoto  -> com.example.tripforfun.R.string.trip_preparing_photo
                else                  -> com.example.tripforfun.R.string.common_save
            }),
            poiTypes                  = poiTypes,
            draft                     = poiDraft,
            onDraftChange             = recordingViewModel::updatePoiDraft,
            onPickPhoto               = { pendingPoiGalleryLauncher.launch(imagePickerRequest) },
            onCapturePhoto            = { recordingViewModel.preparePendingPoiCameraCapture() },
            confirmEnabled            = !isSavingPoi && !isProcessingPoiPhoto,
            dismissEnabled            = !isSavingPoi && !isProcessingPoiPhoto,
            onConfirm                 = { draft -> recordingViewModel.savePendingPoi(draft) },
            onDismiss                 = {
                if (!isSavingPoi) resetPoiDraftState(
                    recordingViewModel            = recordingViewModel,
                    pendingPoiCameraUriState      = pendingPoiCameraLaunchUriString
                )
            }
        )
    }

    // Photo source choice for an existing POI. The confirm slot opens the gallery and the dismiss
    // slot opens the camera, so both buttons are actions and the outside-tap dismissal is the only
    // way to cancel.
    if (showExistingPoiPhotoChoice && existingPoiPhotoTargetId != null) {
        AlertDialog(
            onDismissRequest = recordingViewModel::dismissExistingPoiPhotoChoice,
            confirmButton = { poiPhotoButton(
                poiPhotoGalleryLauncher = poiPhotoGalleryLauncher,
                imagePickerRequest      = imagePickerRequest
            ) },
            dismissButton = { poiCameraButton(recordingViewModel = recordingViewModel) },
            title = { Text(stringResource(com.example.tripforfun.R.string.trip_poi_photo_title)) },
            text = { Text(stringResource(com.example.tripforfun.R.string.trip_poi_photo_message)) }
        )
    }

    // ── Error Dialog ───────────────────────────────────────────────────────────

    if (errorMessage != null) {
        // A tap outside the dialog and the OK button both call clearError. Clearing the message
        // removes errorMessage, and with it this dialog.
        AlertDialog(
            onDismissRequest = recordingViewModel::clearError,
            confirmButton    = { TextButton(onClick = recordingViewModel::clearError) { Text(text = stringResource(com.example.tripforfun.R.string.common_ok)) } },
            title            = { Text(text = stringResource(com.example.tripforfun.R.string.trip_error_title)) },
            text             = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // The text sits in a scrolling column with a small font, so long messages stay
                    // readable inside the dialog.
                    Text(text = errorMessage.localized(context), fontSize = 12.sp)
                }
            }
        )
    }
}

// Top-level helpers for the trip home screen: reading and writing Compose state cells,
// handling camera and permission results, and starting, stopping and resetting trip recording.

private var MutableState<String?>.pendingPoiCameraUri: String?
    get() = value
    set(value) { this.value = value }

/**
 * A named accessor for the value of the existing-POI camera string. Reads and writes go straight
 * to the backing MutableState, so they trigger recomposition and the keyed LaunchedEffect.
 */
private var MutableState<String?>.existingPoiCameraUri: String?
    get() = value
    set(value) { this.value = value }

/**
 * Maps the named property onto intValue, so writes such as += 1 change the observable int state
 * directly.
 */
private var MutableIntState.locationPermissionRefreshKey: Int
    get() = intValue
    set(value) { intValue = value }

/**
 * A read-only shortcut to the current recording UI state held in a State.
 */
private val State<TripRecordingUiState>.uiState: TripRecordingUiState
    get() = value

/**
 * A read-only shortcut to the current live map UI state held in a State.
 */
private val State<TripLiveMapUiState>.liveMapUiState: TripLiveMapUiState
    get() = value

/**
 * Clears the stored camera string first, so a capture for the discarded draft cannot be launched
 * after the draft is gone.
 */
private fun TripRecordingViewModel.clearPendingPoiDraft(
    pendingPoiCameraUriState: MutableState<String?>,
) {
    pendingPoiCameraUriState.pendingPoiCameraUri = null
    // This extension needs a parameter, so the call with no arguments resolves to the view model's
    // own clearPendingPoiDraft and not back to this function.
    clearPendingPoiDraft()
}

private fun TripRecordingViewModel.savePendingPoi(draft: PoiEditorDraft) {
    savePendingPoi(draft)
}

/**
 * Called with the result of a camera permission request. At most one capture path is handled per
 * result.
 */
private fun onCameraPermissionResult(
    context: Context,
    pendingPoiCameraLauncher: ManagedActivityResultLauncher<Uri, CameraCaptureResult>,
    recordingViewModel: TripRecordingViewModel,
    poiPhotoCameraLauncher: ManagedActivityResultLauncher<Uri, CameraCaptureResult>,
    pendingPoiCameraUriState: MutableState<String?>,
    existingPoiCameraUriState: MutableState<String?>,
    permissions: Map<String, Boolean>,
) {
    // Whether the capture may go ahead is read from the current permission state via
    // hasCameraCapturePermission, not from the permissions map the launcher returns.
    val granted = hasCameraCapturePermission(context)
    // Both strings are parsed before any state is changed. A value that fails to parse becomes
    // null and then falls into the failure branch below.
    val pendingPoiUri = pendingPoiCameraUriState.pendingPoiCameraUri?.let { uri ->
        runCatching { Uri.parse(uri) }.getOrNull()
    }
    val existingPoiUri = existingPoiCameraUriState.existingPoiCameraUri?.let { uri ->
        runCatching { Uri.parse(uri) }.getOrNull()
    }
    // The pending POI is checked first. When both strings are set, only the pending one is handled
    // and cleared by this result.
    if (pendingPoiCameraUriState.pendingPoiCameraUri != null) {
        pendingPoiCameraUriState.pendingPoiCameraUri = null
        // The capture is launched only if permission is granted and the URI parsed. Anything else
        // reports a failed capture and shows the "permission denied" toast.
        if (granted && pendingPoiUri != null) {
            pendingPoiCameraLauncher.launch(pendingPoiUri)
        } else {
            recordingViewModel.completePendingPoiCameraCapture(CameraCaptureResult(success = false))
            Toast.makeText(
                context,
                context.getString(R.string.trip_camera_permission_denied),
                Toast.LENGTH_SHORT,
            ).show()
        }
    } else if (existingPoiCameraUriState.existingPoiCameraUri != null) {
        // The existing-POI string is cleared before the launch or the failure report, in the same
        // order as the pending path.
        existingPoiCameraUriState.existingPoiCameraUri = null
        if (granted && existingPoiUri != null) {
            poiPhotoCameraLauncher.launch(existingPoiUri)
        } else {
            recordingViewModel.completeExistingPoiCameraCapture(CameraCaptureResult(success = false))
            Toast.makeText(
                context,
                context.getString(R.string.trip_camera_permission_denied),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}

/**
 * Mirrors the saved "auto name" preference in Compose state. startTripButton sets it together with
 * the stored value.
 */
internal var MutableState<Boolean>.autoNameEnabled: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Named accessor for the flag that opens the trip name dialog.
 */
internal var MutableState<Boolean>.showNameDialog: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Named accessor for the trip id that waits for a name in the dialog.
 */
internal var MutableState<String?>.pendingTripId: String?
    get() = value
    set(value) { this.value = value }

/**
 * Named accessor for the text typed in the trip name dialog.
 */
internal var MutableState<String>.tripNameInput: String
    get() = value
    set(value) { this.value = value }

/**
 * Named accessor for the "don't ask again" checkbox state.
 */
internal var MutableState<Boolean>.dontAskAgain: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Maps onto floatValue of the swipe accumulator state.
 */
internal var MutableFloatState.accumulator: Float
    get() = floatValue
    set(value) { floatValue = value }

internal fun TripRecordingViewModel.startTracking(tripId: String, name: String) {
    startTracking(tripId, name)
}

/**
 * Stops recording only when tripId is the trip currently being recorded. A null currentTripId
 * never equals a String id, so in that case nothing happens and onStopped is not called.
 */
internal fun stopTracking(
    currentTripId: String?,
    recordingViewModel: TripRecordingViewModel,
    tripId: String,
    onStopped: () -> Unit = {},
) {
    // For example, tripId "a" with currentTripId "b" does nothing, while "a" with "a" stops
    // recording and then calls onStopped.
    val isCurrentTrip = tripId == currentTripId
    if (isCurrentTrip) {
        recordingViewModel.stopTracking()
        onStopped()
    }
}

/**
 * Handles the result of the location permission request sent at startup or by the Add POI button.
 */
private fun onLocationPermissionResult(
    context: Context,
    locationPermissionRefreshKeyState: MutableIntState,
    permissions: Map<String, Boolean>,
) {
    // The counter is bumped on every result, granted or not, so TripLiveMapPanel re-reads the
    // permission and restarts observation with the new value.
    locationPermissionRefreshKeyState.locationPermissionRefreshKey += 1
    // A key missing from the map, as in an empty result from a cancelled request, counts as not
    // granted. Granting only coarse location also shows the toast.
    val fineGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
    if (!fineGranted) {
        Toast.makeText(
            context,
            context.getString(R.string.trip_gps_permission_required),
            Toast.LENGTH_SHORT,
        ).show()
    }
}

/**
 * Reached when the POI dialog is dismissed while no save is running.
 */
private fun resetPoiDraftState(
    recordingViewModel: TripRecordingViewModel,
    pendingPoiCameraUriState: MutableState<String?>,
) {
    recordingViewModel.clearPendingPoiDraft(pendingPoiCameraUriState)
}

// Content of the trip screen's bounding box: the live map panel, the page-swipe
// strip, and the column of action buttons.
@Composable
private fun BoxWithConstraintsScope.tripScreenContent(
    liveMapViewModel: TripLiveMapViewModel,
    currentTripId: String?,
    isTracking: Boolean,
    recordingViewModel: TripRecordingViewModel,
    onSwipeToNextPage: () -> Unit,
    liveMapState: State<TripLiveMapUiState>,
    locationPermissionRefreshKey: MutableIntState,
    homeSwipeAccumulator: MutableFloatState,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    isPreparingPoi: Boolean,
    autoNameEnabled: MutableState<Boolean>,
    pendingTripId: MutableState<String?>,
    tripNameInput: MutableState<String>,
    showNameDialog: MutableState<Boolean>,
    openTripArchitect: () -> Unit
) {
    // Bottom offset of the action buttons. It takes the larger of the navigation bar inset plus
    // 118dp and 15% of the box height, so the buttons stay clear of both the system bar and the
    // swipe strip.
    val systemBottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Example: a 24dp inset and an 800dp height give max(142dp, 120dp) = 142dp. On a 1200dp height
    // it gives max(142dp, 180dp) = 180dp.
    val actionButtonsBottomPadding =
        maxOf(systemBottomInset + 118.dp, (maxHeight * 0.15f))
    // Height of the swipe strip, with 136dp as the minimum. A 24dp inset gives max(120dp, 136dp) =
    // 136dp, and a 48dp inset gives 144dp.
    val swipeTouchHeight = maxOf(systemBottomInset + 96.dp, 136.dp)

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Full-size live map panel.
        val liveMapUi = liveMapState.value
        // Reading intValue here subscribes this composable to the permission counter, and the
        // value is passed on to the panel as its remember key.
        val locationRefreshKey = locationPermissionRefreshKey.intValue
        // POI taps on the map open the photo choice only while a trip is being recorded. When not
        // recording, null is passed, and HomeMapView then does not handle taps on POIs.
        val onVisitedSegmentClick =
            if (isTracking) {
                val recordViewModel = recordingViewModel
                // Remembered per view model, so the lambda keeps the same identity across
                // recompositions and TripLiveMapPanel's marker-tap remember is not rebuilt for no
                // reason.
                remember(recordViewModel) {
                    { poiId: Long -> recordViewModel.openExistingPoiPhotoChoice(poiId) }
                }
            } else {
                null
            }
        // Positional arguments follow TripLiveMapPanel's parameter order: view model, state, trip
        // id, permission key, POI tap handler and modifier.
        TripLiveMapPanel(
            liveMapViewModel,
            liveMapUi,
            currentTripId,
            locationRefreshKey,
            onVisitedSegmentClick,
            Modifier.fillMaxSize(),
            onOpenPlan = openTripArchitect,
            onStopPlan = remember(liveMapViewModel) { TripScreenStopPlan(liveMapViewModel) }
        )

        // Page swipe listener intentionally keeps only a minimal bottom strip free.
        // Action buttons are drawn above it, so recording/plan/POI controls handle their own taps.
        val swipeAccumulatorState = homeSwipeAccumulator
        // The drag is summed on the X axis only and uses abs, so a swipe to the left or to the
        // right both call onSwipeToNextPage.
        val pageSwipeModifier =
            Modifier.pointerInput(Unit) {
                // A local running total for the gesture. It is mirrored into the shared float
                // state so other code can read how far the current drag has gone.
                var accumulatedDrag = 0f
                // Example: drag steps of 40, 40 and 20 px reach 100 > 96, so the page swipe fires
                // and the total resets. A drag that goes on in the same gesture can fire again
                // after another 97 px.
                detectDragGestures(
                    onDragStart = {
                        accumulatedDrag = 0f
                    },
                    onDrag = { change, dragAmount ->
                        accumulatedDrag += dragAmount.x
                        swipeAccumulatorState.floatValue = accumulatedDrag
                        if (abs(accumulatedDrag) > 96f) {
                            change.consume() // Confirm swipe-page on threshold
                            onSwipeToNextPage()
                            // The reset lets one long drag trigger several page swipes, one for
                            // every threshold crossed.
                            accumulatedDrag = 0f
                            swipeAccumulatorState.floatValue = 0f
                        }
                    },
                    onDragEnd = {
                        accumulatedDrag = 0f
                        swipeAccumulatorState.floatValue = 0f
                    },
                    onDragCancel = {
                        accumulatedDrag = 0f
                        swipeAccumulatorState.floatValue = 0f
                    },
                )
            }
        // Keep the page-swipe handler behind the recording/plan/POI Buttons, but do not steal their
        // touches.
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(swipeTouchHeight)
                    .then(pageSwipeModifier),
        )

        // Declared after the swipe strip, so it is drawn on top and its buttons get touches first
        // where the two overlap.
        Column(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 24.dp,
                        end = 16.dp,
                        bottom = actionButtonsBottomPadding
                    ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Start/Stop recording
            val beginStopRecording =
                remember(
                    isTracking,
                    currentTripId,
                    recordingViewModel,
                    context,
                    locationPermissionLauncher,
                    scope
                ) {
                    {
                        // The remember keys cover the plain values that the click logic depends
                        // on. The MutableState holders passed along keep the same identity and are
                        // read when the click happens, so they need no keys.
                        handleTripClick(
                            isTracking, currentTripId, context,
                            locationPermissionLauncher, scope, recordingViewModel, autoNameEnabled,
                            pendingTripId, tripNameInput, showNameDialog
                        )
                    }
                }
            // The button turns to the error colour and its text changes to "stop" while a trip is
            // being recorded.
            Button(
                onClick = beginStopRecording,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isTracking) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            ) {
                Text(
                    text = if (isTracking) stringResource(R.string.trip_stop_recording)
                    else stringResource(R.string.trip_start_recording),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Plan button, shown only while a plan is active.
            if (liveMapUi.hasActivePlan) {
                // Opens the active plan in the planner.
                val openPlan = openTripArchitect
                // Shown only while the live map state has an active plan. It opens the same
                // planner as the Open button on the map's plan card.
                Button(
                    onClick = openPlan,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    Icon(Icons.Default.Edit, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.trip_edit_openmaps_plan),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.AutoMirrored.Filled.NavigateNext,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }

            // Add POI
            val captureAddPoi =
                remember(isPreparingPoi, context, locationPermissionLauncher, recordingViewModel) {
                    {
                        // Ignores taps while a POI is being prepared. This backs up the enabled
                        // flag below, because the lambda could still run before the disabled state
                        // is drawn.
                        if (!isPreparingPoi) {
                            val ok =
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) ==
                                    PackageManager.PERMISSION_GRANTED
                            // Without fine location, the user gets a toast and a request for the
                            // same permission set as at startup, and no POI is prepared.
                            if (!ok) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.trip_gps_permission_first),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // The result goes to onLocationPermissionResult, which bumps the
                                // map's permission key.
                                locationPermissionLauncher.launch(
                                    buildList {
                                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            add(Manifest.permission.POST_NOTIFICATIONS)
                                        }
                                    }.toTypedArray()
                                )
                            } else {
                                // Starts preparing a POI only once fine location has been granted.
                                // The recording state's isPreparingPoi then disables this button.
                                recordingViewModel.preparePoi()
                            }
                        }
                    }
                }
            Button(
                onClick = captureAddPoi,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                enabled = !isPreparingPoi,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                    ),
            ) {
                Text(
                    text = if (isPreparingPoi) stringResource(R.string.trip_preparing_poi) else stringResource(R.string.trip_add_poi),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
            }

        }
    }
}

/**
 * The confirm button of the naming dialog. It reads the state holders at click time, so it always
 * sees the latest input, id and checkbox values.
 */
@Composable
private fun startTripButton(
    context: Context,
    recordingViewModel: TripRecordingViewModel,
    pendingTripId: MutableState<String?>,
    tripNameInput: MutableState<String>,
    showNameDialog: MutableState<Boolean>,
    dontAskAgain: MutableState<Boolean>,
    autoNameEnabled: MutableState<Boolean>
) {
    // The lambda is remembered only per context and view model. The state holders it uses keep the
    // same identity, so reading through them at click time gives their current values.
    TextButton(
        onClick = remember(context, recordingViewModel) {
            start@{
                // Read the id before it is cleared below; a second tap before the dialog closes
                // finds it cleared and starts nothing.
                val tripId = pendingTripId.pendingTripId ?: return@start
                // A blank or whitespace-only input falls back to the localized default trip name.
                val name = tripNameInput.tripNameInput.ifBlank {
                    context.getString(R.string.trip_default_name_base)
                }
                // The dialog is closed and the id cleared before tracking starts, so it does not
                // reappear while startTracking runs.
                showNameDialog.showNameDialog = false
                pendingTripId.pendingTripId = null
                // The opt-out is applied only when the checkbox is ticked. The auto-name flag is
                // set in Compose state and in storage, and an unticked box changes neither.
                if (dontAskAgain.dontAskAgain) {
                    autoNameEnabled.autoNameEnabled = true
                    com.example.tripforfun.writeMyTripsAutoNameEnabled(context, true)
                }
                // Reset so the checkbox starts unticked the next time the dialog opens.
                dontAskAgain.dontAskAgain = false
                recordingViewModel.startTracking(tripId, name)
            }
        },
        content = { androidx.compose.material3.Text("Start") }
    )
}

/**
 * The dismiss button of the naming dialog. It makes the same three resets as the dialog's own
 * dismissal.
 */
@Composable
private fun cancelTripButton(
    showNameDialog: MutableState<Boolean>,
    pendingTripId: MutableState<String?>,
    dontAskAgain: MutableState<Boolean>
) {
    // Remembered without keys, because the three state holders keep the same identity for the life
    // of the dialog.
    TextButton(
        onClick = remember {
            {
                showNameDialog.showNameDialog = false
                pendingTripId.pendingTripId = null
                dontAskAgain.dontAskAgain = false
            }
        },
        content = { androidx.compose.material3.Text("Cancel") }
    )
}

/**
 * Opens the system photo picker for an existing POI. The chosen image, or a cancel, comes back
 * through poiPhotoGalleryLauncher's callback in TripScreen.
 */
@Composable
private fun poiPhotoButton(
    poiPhotoGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imagePickerRequest: PickVisualMediaRequest
) {
    TextButton(
        onClick = remember(poiPhotoGalleryLauncher, imagePickerRequest) {
            { poiPhotoGalleryLauncher.launch(imagePickerRequest) }
        },
        content = { androidx.compose.material3.Text(stringResource(R.string.trip_poi_photo_action)) }
    )
}

/**
 * Asks the view model to prepare a camera capture for the existing POI. That leads to the
 * LaunchExistingPoiCamera effect, which stores the URI string that starts the camera flow.
 */
@Composable
private fun poiCameraButton(recordingViewModel: TripRecordingViewModel) {
    TextButton(
        onClick = remember(recordingViewModel) {
            { recordingViewModel.prepareExistingPoiCameraCapture() }
        },
        content = { androidx.compose.material3.Text(stringResource(R.string.trip_poi_camera_action)) }
    )
}

// Live trip map panel: starts the location observation, shows the map
// with its points, and overlays the active plan and permission notices.
@Composable
private fun TripLiveMapPanel(
    liveMapViewModel: TripLiveMapViewModel,
    state: TripLiveMapUiState,
    currentTripId: String?,
    permissionRefreshKey: Int,
    onPoiTap: ((Long) -> Unit)? = null,
    modifier: Modifier = Modifier,
    onOpenPlan: () -> Unit = {},
    onStopPlan: () -> Unit = TripLiveMapPanelStopPlan(liveMapViewModel)
) {
    // Reads the local context for the permission check, so the panel does not depend on a context
    // passed from its caller.
    val context = LocalContext.current
    // Keyed on the refresh counter only, so the permission is checked again just when a location
    // permission result has arrived, not on every recomposition.
    val hasLocationPermission = remember(permissionRefreshKey) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Restarts the observation whenever the recorded trip or the permission changes. For example,
    // granting location flips the key and calls observe again with hasLocationPermission = true.
    LaunchedEffect(currentTripId, hasLocationPermission) {
        liveMapViewModel.observe(currentTripId = currentTripId, hasLocationPermission = hasLocationPermission)
    }

    // When the panel leaves the composition, observe is called with no trip and no permission, so
    // the view model stops feeding this map.
    DisposableEffect(Unit) {
        onDispose { liveMapViewModel.observe(currentTripId = null, hasLocationPermission = false) }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Maps a marker index on the map to the POI id passed to onPoiTap.
        val onMarkerTap: ((Int) -> Unit)? = if (onPoiTap != null && state.poiIdsByIndex.isNotEmpty()) {
            // Maps a marker index to a POI id; an index outside the list is ignored through
            // getOrNull. The lambda is rebuilt when the state or the handler changes, so it always
            // matches the current list.
            remember(state, onPoiTap) { { index: Int -> state.poiIdsByIndex.getOrNull(index)?.let(onPoiTap) } }
        } else null

        // Taps on POIs reach the map only when there is a handler and at least one POI id.
        // Otherwise onPoiTap is null and map clicks are not consumed.
        HomeMapView(
            trackPoints = state.trackPoints,
            pois = state.pois,
            currentLocation = state.mapFocusPoint,
            plannedRoutePoints = state.plannedRoutePoints,
            isTracking = state.isTracking,
            onPoiTap = onMarkerTap,
            modifier = Modifier.fillMaxSize()
        )

        // A card showing the active plan's title and optional stage, with buttons to open or stop
        // the plan. It is placed 72dp down and 88dp in from the end, leaving room for the recenter
        // button.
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
                    // Falls back to a fixed label when the plan has no title.
                    Text(
                        text = state.activePlanTitle ?: "Trip Architect",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The stage line is left out when there is no stage title.
                    state.activePlanStageTitle?.let { stageTitle ->
                        Text(
                            text = stageTitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    TextButton(
                        onClick = onOpenPlan,
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text(stringResource(R.string.trip_active_plan_open))
                    }
                    TextButton(
                        onClick = onStopPlan,
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text(stringResource(R.string.trip_stop_plan))
                    }
                }
            }
        }

        // The permission notice comes before the empty-state notice. The empty-state text shows
        // only with permission, no track points, no focus point and no active plan.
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

/**
 * How long after the last map touch the camera starts following again, in milliseconds (15
 * seconds).
 */
private const val LOCATION_RESUME_DELAY_MS = 15000L

/**
 * A public vector style URL loaded into the map once the view is ready.
 */
private const val MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

/**
 * Upper zoom limit set on the map. The lower limit is 0.
 */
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
    // Used to turn the dp sizes below into the pixel paddings the map API expects. For example, a
    // density of 2.75 gives 55 px at the sides, 77 px at the top and 682 px at the bottom.
    val pixelDensity = context.resources.displayMetrics.density
    // Set to true only inside the style-loaded callback, so the map-update effect does nothing
    // until a style is in place.
    var mapReady by remember { mutableStateOf(false) }
    // Holds the MapLibreMap once its style has loaded. The State object itself is passed to the
    // helpers, so they read and write the same reference.
    val mapRefState = remember { mutableStateOf<MapLibreMap?>(null) }
    var mapRef by mapRefState
    val hasAppliedIdleCamera = remember { mutableStateOf(false) }
    val currentOnPoiTap = rememberUpdatedState(onPoiTap)
    val hasAppliedBoundsCamera = remember { mutableStateOf(false) }
    // A planned route needs at least two points to count as a route. With only one point it does
    // not turn following on.
    val hasActivePlannedRoute = plannedRoutePoints.size >= 2
    val shouldFollowLocation = isTracking || hasActivePlannedRoute
    // Keyed on shouldFollowLocation, so auto-centering starts over as on each time following turns
    // on or off, for example when recording starts.
    val autoCenterEnabledState = rememberSaveable(shouldFollowLocation) { mutableStateOf(true) }
    var autoCenterEnabled by autoCenterEnabledState
    // The time of the last map touch in milliseconds, or 0 when the map has not been touched. The
    // re-follow effect does nothing while it is 0.
    val lastUserMapInteractionAtMsState = remember { mutableStateOf(0L) }
    val lastUserMapInteractionAtMs by lastUserMapInteractionAtMsState
    val sidePaddingPx = remember(pixelDensity) { (20 * pixelDensity).toInt() }
    val topPaddingPx = remember(pixelDensity) { (28 * pixelDensity).toInt() }
    val bottomPaddingPx = remember(pixelDensity) { (248 * pixelDensity).toInt() }
    val statusBarTopPadding = with(density) {
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding().roundToPx()
    }
    // Places the compass below the status bar, with 12dp extra, so it is not hidden by the system
    // UI.
    val compassTopMarginPx = remember(statusBarTopPadding, pixelDensity) {
        statusBarTopPadding + (12 * pixelDensity).toInt()
    }
    val compassEndMarginPx = remember(pixelDensity) { (16 * pixelDensity).toInt() }
    // Rebuilt when the map or the location changes, so the recenter button always uses the latest
    // position.
    val recenterToCurrentLocation = remember(mapRef, currentLocation) {
        {
            centerOnCurrentLocation(
                mapRef = mapRefState,
                hasAppliedIdleCamera = hasAppliedIdleCamera,
                hasAppliedBoundsCamera = hasAppliedBoundsCamera,
                autoCenterEnabled = autoCenterEnabledState,
                currentLocation = currentLocation
            )
        }
    }
    // Records the touch time and may turn auto-centering off. The touch listener calls it through
    // currentOnMapInteraction.
    val onMapInteraction = remember(shouldFollowLocation, hasActivePlannedRoute, autoCenterEnabledState) {
        {
            updateLastUserMapInteraction(
                shouldFollowLocation = shouldFollowLocation,
                lastUserMapInteractionAtMs = lastUserMapInteractionAtMsState,
                autoCenterEnabled = autoCenterEnabledState,
                hasActivePlannedRoute = hasActivePlannedRoute
            )
        }
    }
    // The touch listener is attached only once in the AndroidView factory, so it reads this
    // updated state to call the latest version of the lambda.
    val currentOnMapInteraction by rememberUpdatedState(onMapInteraction)
    // The map view is created through a helper under a fixed key and reused across recompositions,
    // not built inside the factory.
    val mapView = rememberManagedMapLibreMapView("home_live_map")

    // Applies the compass margins again when the map arrives or when the status bar inset changes,
    // because the style callback only sets them once.
    LaunchedEffect(mapRef, compassTopMarginPx, compassEndMarginPx) {
        mapRef?.uiSettings?.setCompassMargins(0, compassTopMarginPx, compassEndMarginPx, 0)
    }

    // When following is on but the user manually switched to free camera, wait a bit
    // and then automatically re-center on the current position.
    LaunchedEffect(shouldFollowLocation, autoCenterEnabled, lastUserMapInteractionAtMs, currentLocation, mapReady, mapRef) {
        // Leaves early when following is off, auto-centering is already on, or the map has never
        // been touched. The effect restarts whenever one of its keys changes.
        if (!shouldFollowLocation || autoCenterEnabled || lastUserMapInteractionAtMs <= 0L) return@LaunchedEffect

        // Example: a touch at t=100000 and this run at t=104000 give 4000 ms elapsed, so the wait
        // is 11000 ms. A newer touch changes the key, cancels this wait and starts a new one.
        val elapsedMs = System.currentTimeMillis() - lastUserMapInteractionAtMs
        val remainingDelayMs = LOCATION_RESUME_DELAY_MS - elapsedMs
        if (remainingDelayMs > 0L) {
            delay(remainingDelayMs)
        }
        // autoCenterEnabled is a delegated local, so this reads the current state again. A tap on
        // the recenter button during the wait has already turned it on, and then nothing more is
        // done here.
        if (!shouldFollowLocation || autoCenterEnabled) return@LaunchedEffect

        // Turning this on changes a key of the map-update effect below, so the map is redrawn with
        // following active.
        autoCenterEnabled = true
        // When the map is not ready yet, only the flag changes. The camera is moved later by the
        // map-update effect.
        if (mapReady) {
            recenterToCurrentLocation()
        }
    }

    // Redraws the map sources and the camera whenever the data, readiness or following state
    // changes. It does nothing until the style has loaded and mapRef is set.
    LaunchedEffect(trackPoints, pois, currentLocation, plannedRoutePoints, mapReady, autoCenterEnabled, shouldFollowLocation) {
        if (!mapReady) return@LaunchedEffect
        val map = mapRef ?: return@LaunchedEffect
        // Runs the MapLibre calls on the main thread, where the map's methods must be called.
        withContext(Dispatchers.Main) {
            updateHomeMapStyle(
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
                    // Records a touch time on finger down, move and second-finger down. It returns
                    // false, so the MapView still gets the event and handles pan, zoom and rotate.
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
                    // Everything is set up in the style-loaded callback. mapRef and mapReady are
                    // set last, so the effects above run only on a map that is fully configured.
                    getMapAsync { map ->
                        map.setStyle(MAP_STYLE_URL) {
                            map.uiSettings.isRotateGesturesEnabled = true
                            map.uiSettings.isZoomGesturesEnabled = true
                            map.uiSettings.setCompassMargins(0, compassTopMarginPx, compassEndMarginPx, 0)
                            // The bottom padding shifts the visible centre of the map upward, so
                            // camera targets land above the button column.
                            map.setPadding(sidePaddingPx, topPaddingPx, sidePaddingPx, bottomPaddingPx)
                            map.setMinZoomPreference(0.0)
                            map.setMaxZoomPreference(MAX_ZOOM_LEVEL)
                            // The listener returns true only when a POI feature was hit, so other
                            // map clicks are not consumed.
                            map.addOnMapClickListener { point ->
                                onMapPoiTap(map, currentOnPoiTap, point)
                            }
                            mapRef = map
                            mapReady = true
                        }
                    }
                }
            }
        )

        // Shown only while following and with a known location. It reads "following" in the
        // primary colour while auto-centering is on, and offers "center" otherwise.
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

// Home-screen map helpers: reading and writing the map's camera and interaction state,
// responding to taps on map points, fitting the camera to route and track bounds, and
// building GeoJSON strings for the map layers.

private fun readMapReady(mapReady: MutableState<Boolean>): Boolean {
    // A plain read of the map-ready flag held in the given state.
    return mapReady.value
}

private fun writeMapReady(mapReady: MutableState<Boolean>, value: Boolean) {
    mapReady.value = value
}

private fun readMapRef(mapRef: MutableState<MapLibreMap?>): MapLibreMap? {
    return mapRef.value
}

private fun writeMapRef(mapRef: MutableState<MapLibreMap?>, map: MapLibreMap?) {
    mapRef.value = map
}

internal fun readHasAppliedIdleCamera(hasAppliedIdleCamera: MutableState<Boolean>): Boolean {
    return hasAppliedIdleCamera.value
}

internal fun writeHasAppliedIdleCamera(hasAppliedIdleCamera: MutableState<Boolean>, value: Boolean) {
    hasAppliedIdleCamera.value = value
}

/**
 * Reads the tap handler at the moment of the tap. The map click listener is registered only once,
 * but it still calls the handler of the latest composition.
 */
private fun readCurrentOnPoiTap(currentOnPoiTap: State<((Int) -> Unit)?>): ((Int) -> Unit)? {
    return currentOnPoiTap.value
}

internal fun readHasAppliedBoundsCamera(hasAppliedBoundsCamera: MutableState<Boolean>): Boolean {
    return hasAppliedBoundsCamera.value
}

internal fun writeHasAppliedBoundsCamera(
    hasAppliedBoundsCamera: MutableState<Boolean>,
    value: Boolean,
) {
    hasAppliedBoundsCamera.value = value
}

internal fun readAutoCenterEnabled(autoCenterEnabled: MutableState<Boolean>): Boolean {
    return autoCenterEnabled.value
}

private fun writeAutoCenterEnabled(autoCenterEnabled: MutableState<Boolean>, value: Boolean) {
    autoCenterEnabled.value = value
}

private fun readLastUserMapInteractionAtMs(lastUserMapInteractionAtMs: MutableState<Long>): Long {
    return lastUserMapInteractionAtMs.value
}

private fun writeLastUserMapInteractionAtMs(
    lastUserMapInteractionAtMs: MutableState<Long>,
    value: Long,
) {
    lastUserMapInteractionAtMs.value = value
}

/**
 * Does nothing when the map or the location is missing. Otherwise it sets both camera flags and
 * auto-centering to true, then eases to zoom 16.5 over 1000 ms.
 */
private fun centerOnCurrentLocation(
    mapRef: MutableState<MapLibreMap?>,
    hasAppliedIdleCamera: MutableState<Boolean>,
    hasAppliedBoundsCamera: MutableState<Boolean>,
    autoCenterEnabled: MutableState<Boolean>,
    currentLocation: GeoPoint?,
) {
    val map = readMapRef(mapRef) ?: return
    val location = currentLocation ?: return
    // The flags are written before the camera moves, so the map-update effect that runs next sees
    // the camera as already placed.
    writeHasAppliedIdleCamera(hasAppliedIdleCamera, true)
    writeHasAppliedBoundsCamera(hasAppliedBoundsCamera, true)
    writeAutoCenterEnabled(autoCenterEnabled, true)
    map.easeCamera(
        CameraUpdateFactory.newLatLngZoom(
            LatLng(location.lat, location.lon),
            16.5,
        ),
        1000,
    )
}

private fun readCurrentOnMapInteraction(currentOnMapInteraction: State<() -> Unit>): () -> Unit {
    return currentOnMapInteraction.value
}

/**
 * Every touch records the current time. Auto-centering is turned off only while following for
 * recording without a planned route; with a planned route, touches never turn it off.
 */
private fun updateLastUserMapInteraction(
    shouldFollowLocation: Boolean,
    lastUserMapInteractionAtMs: MutableState<Long>,
    autoCenterEnabled: MutableState<Boolean>,
    hasActivePlannedRoute: Boolean,
) {
    writeLastUserMapInteractionAtMs(lastUserMapInteractionAtMs, System.currentTimeMillis())
    // For example, recording without a route plus a touch turns auto-centering off until the 15 s
    // resume. The same touch with an active route only records the time.
    if (shouldFollowLocation && !hasActivePlannedRoute) {
        writeAutoCenterEnabled(autoCenterEnabled, false)
    }
}

/**
 * Converts the tapped position back to a screen pixel and asks the POI layer which features are
 * drawn there. It returns false when there is no handler or no hit, so the click is passed on.
 */
private fun onMapPoiTap(
    map: MapLibreMap,
    currentOnPoiTap: State<((Int) -> Unit)?>,
    latLng: LatLng,
): Boolean {
    val poiTap = readCurrentOnPoiTap(currentOnPoiTap) ?: return false
    val pixel = map.projection.toScreenLocation(latLng)
    val features = map.queryRenderedFeatures(
        PointF(pixel.x, pixel.y),
        "home-poi-layer",
    )
    if (features.isEmpty()) return false
    // The "index" property is 1-based; callers expect a 0-based position.
    val index = features.first().getNumberProperty("index")?.toInt()?.minus(1) ?: 0
    poiTap(index)
    return true
}

/**
 * Moves the camera to show every route point, track point, POI and the current location together.
 * With nothing to show, the camera is left where it is.
 */
internal fun fitHomeCameraToBounds(
    map: MapLibreMap,
    plannedRoutePoints: List<GeoPoint>,
    trackPoints: List<GeoPoint>,
    pois: List<PoiPoint>,
    currentLocation: GeoPoint?,
) {
    // All four inputs empty means there is nothing to frame.
    if (plannedRoutePoints.isEmpty() && trackPoints.isEmpty() && pois.isEmpty() && currentLocation == null) return
    val builder = LatLngBounds.Builder()
    plannedRoutePoints.forEach { point ->
        builder.include(LatLng(point.lat, point.lon))
    }
    trackPoints.forEach { point ->
        builder.include(LatLng(point.lat, point.lon))
    }
    pois.forEach { point ->
        builder.include(LatLng(point.lat, point.lon))
    }
    currentLocation?.let { point ->
        builder.include(LatLng(point.lat, point.lon))
    }
    // The builder needs two points, so a single one is included again and gets the fixed zoom for
    // identical corners below.
    if (plannedRoutePoints.size + trackPoints.size + pois.size + listOfNotNull(currentLocation).size == 1) {
        ((plannedRoutePoints + trackPoints + listOfNotNull(currentLocation)).map { LatLng(it.lat, it.lon) } +
            pois.map { LatLng(it.lat, it.lon) }).forEach { builder.include(it) }
    }
    // Any exception thrown while building the bounds or moving the camera is caught and ignored,
    // and the camera stays where it was.
    try {
        val bounds = builder.build()
        if (bounds.northEast == bounds.southWest) {
            map.easeCamera(
                CameraUpdateFactory.newLatLngZoom(
                    bounds.center,
                    15.5,
                ),
                1000,
            )
        } else {
            // Fits the bounds with a 96 px margin, over 1000 ms.
            map.easeCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    96,
                ),
                1000,
            )
        }
    } catch (_: Exception) {
    }
}

/**
 * Coordinates are written as [lon,lat], as GeoJSON requires. Locale.US keeps the decimal point a
 * dot on any device locale, and an empty list gives an empty coordinates array.
 */
internal fun buildHomeLineGeoJson(points: List<GeoPoint>): String {
    // Example: a point at lat 48.1 and lon 11.5 is written as [11.50000000,48.10000000].
    val coordinates = points.joinToString(",") { point ->
        String.format(Locale.US, "[%.8f,%.8f]", point.lon, point.lat)
    }
    return """{"type":"Feature","geometry":{"type":"LineString","coordinates":[${coordinates}]},"properties":{}}"""
}

/**
 * Each POI gets a 1-based "index" property. onMapPoiTap subtracts 1 from it to get back to the
 * list position; for example, three POIs get 1, 2 and 3, and a tap on index 2 maps to position 1.
 */
internal fun buildHomePoiGeoJson(pois: List<PoiPoint>): String {
    val features = pois.mapIndexed { index, poi ->
        val coordinates = String.format(Locale.US, "[%.8f,%.8f]", poi.lon, poi.lat)
        """{"type":"Feature","geometry":{"type":"Point","coordinates":$coordinates},"properties":{"index":${index + 1}}}"""
    }.joinToString(",")
    // An empty list gives a FeatureCollection with no features, which is still valid GeoJSON.
    return """{"type":"FeatureCollection","features":[$features]}"""
}

/**
 * A single Point feature with no properties, using the same [lon,lat] order and US number format
 * as the other builders.
 */
internal fun buildHomePointGeoJson(point: GeoPoint): String {
    // Uses eight decimal places, the same precision as the line and POI builders.
    val coordinates = String.format(Locale.US, "[%.8f,%.8f]", point.lon, point.lat)
    return """{"type":"Feature","geometry":{"type":"Point","coordinates":$coordinates},"properties":{}}"""
}
