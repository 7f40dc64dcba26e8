package com.example.tripforfun

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import pro.respawn.flowmvi.compose.dsl.subscribe

// Wires the view models, the state subscriptions and the photo and permission
// launchers, then draws the map and controls, the trip naming dialog, the POI
// editor dialog, the existing-photo dialog and the error dialog.
@Composable
fun TripScreen(
    onTripClick: (String) -> Unit = {},
    onTripEdit: (String) -> Unit = {},
    onSwipeToNextPage: () -> Unit = {}
) {
    val context            = LocalContext.current
    val coroutineScope     = rememberCoroutineScope()
    val poiTypes           = defaultPoiTypeOptions()
    val recordingViewModel = viewModel<TripRecordingViewModel>(
        factory = TripRecordingViewModel.Factory(context.applicationContext)
    )
    val liveMapViewModel   = viewModel<TripLiveMapViewModel>(
        factory = TripLiveMapViewModel.Factory(context.applicationContext)
    )

    // ── State ──────────────────────────────────────────────────────────────────

    var pendingPoiCameraLaunchUriString by rememberSaveable { mutableStateOf<String?>(null) }
    // These strings are saveable so that a camera launch requested just before recreation is still
    // carried out afterwards.
    var existingPoiCameraLaunchUriString by rememberSaveable { mutableStateOf<String?>(null) }
    // Only the change matters, not the value. It is bumped after every location permission result
    // so the map and controls re-check permission state.
    var locationPermissionRefreshKey   by remember { mutableIntStateOf(0) }

    // Camera effects are turned into state rather than launched here. The LaunchedEffects below
    // then handle permission checks and parse failures in one place.
    val recordingState by recordingViewModel.subscribe { effect ->
        when (effect) {
            is TripRecordingAction.ShowToast ->
                Toast.makeText(context, effect.message.localized(context), Toast.LENGTH_SHORT).show()
            is TripRecordingAction.LaunchPendingPoiCamera ->
                pendingPoiCameraLaunchUriString = effect.uriString
            is TripRecordingAction.LaunchExistingPoiCamera ->
                existingPoiCameraLaunchUriString = effect.uriString
        }
    }
    // The live map store emits no effects that this screen handles, so only its state is
    // collected.
    val liveMapState   by liveMapViewModel.subscribe()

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

    // The request is remembered so the same instance is reused by both gallery launchers.
    val imagePickerRequest             = remember {
        PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly)
    }

    // ── Launchers ──────────────────────────────────────────────────────────────

    val pendingPoiGalleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) recordingViewModel.importPendingPoiPhotoFromSource(uri.toString()) }

    // The result is applied to the current existing-photo target. If no target is set, the pick is
    // dropped and the choice is not dismissed. A cancelled pick only dismisses the choice.
    val poiPhotoGalleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        existingPoiPhotoTargetId?.let { poiId ->
            if (uri != null) recordingViewModel.saveExistingPoiPhotoFromSource(poiId, uri.toString())
            else recordingViewModel.dismissExistingPoiPhotoChoice()
        }
    }

    // Every result, successful or not, is forwarded so the view model can clear its preparing
    // state.
    val pendingPoiCameraLauncher = rememberLauncherForActivityResult(GrantingTakePictureWithResult()) {
        result -> recordingViewModel.completePendingPoiCameraCapture(result)
    }

    val poiPhotoCameraLauncher = rememberLauncherForActivityResult(GrantingTakePictureWithResult()) {
        result -> recordingViewModel.completeExistingPoiCameraCapture(result)
    }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.values.all { it }
        // The same permission result serves both capture paths. Whichever launch string is set is
        // cleared first and then either launched or completed as a failed capture, so no capture
        // is left waiting.
        pendingPoiCameraLaunchUriString?.let { uriString ->
            pendingPoiCameraLaunchUriString = null
            // A string that no longer parses is reported as a failed capture rather than thrown.
            val uri = runCatching { Uri.parse(uriString) }.getOrNull()
            if (granted && uri != null) pendingPoiCameraLauncher.launch(uri)
            else recordingViewModel.completePendingPoiCameraCapture(CameraCaptureResult(false))
        }
        existingPoiCameraLaunchUriString?.let { uriString ->
            existingPoiCameraLaunchUriString = null
            val uri = runCatching { Uri.parse(uriString) }.getOrNull()
            if (granted && uri != null) poiPhotoCameraLauncher.launch(uri)
            else recordingViewModel.completeExistingPoiCameraCapture(CameraCaptureResult(false))
        }
    }

    // Keyed on the launch string, so this runs each time a LaunchPendingPoiCamera effect sets it.
    // Clearing the string before launching stops a recomposition or a restored saveable state from
    // opening the camera a second time.
    LaunchedEffect(pendingPoiCameraLaunchUriString) {
        val uriString = pendingPoiCameraLaunchUriString ?: return@LaunchedEffect
        val uri       = runCatching { Uri.parse(uriString) }.getOrNull() ?: run {
            pendingPoiCameraLaunchUriString = null
            recordingViewModel.completePendingPoiCameraCapture(CameraCaptureResult(false))
            return@LaunchedEffect
        }
        if (!context.shouldRequestCameraCapturePermissions()) {
            pendingPoiCameraLaunchUriString = null
            pendingPoiCameraLauncher.launch(uri)
        } else {
            // The string is left set here, because the permission callback reads it to know which
            // capture to launch or fail.
            cameraPermissionLauncher.launch(requiredCameraCapturePermissions())
        }
    }

    // Same flow as the pending capture above, but it completes through the existing-POI path.
    LaunchedEffect(existingPoiCameraLaunchUriString) {
        val uriString = existingPoiCameraLaunchUriString ?: return@LaunchedEffect
        val uri       = runCatching { Uri.parse(uriString) }.getOrNull() ?: run {
            existingPoiCameraLaunchUriString = null
            recordingViewModel.completeExistingPoiCameraCapture(CameraCaptureResult(false))
            return@LaunchedEffect
        }
        if (!context.shouldRequestCameraCapturePermissions()) {
            existingPoiCameraLaunchUriString = null
            poiPhotoCameraLauncher.launch(uri)
        } else {
            cameraPermissionLauncher.launch(requiredCameraCapturePermissions())
        }
    }

    // ── My Trips auto-name state ───────────────────────────────────────────────

    var autoNameEnabled          by remember { mutableStateOf(readMyTripsAutoNameEnabled(context)) }
    // Plain remember, so an open naming dialog and its inputs are lost when the activity is
    // recreated.
    var showNameDialog           by remember { mutableStateOf(false) }
    var pendingTripId            by remember { mutableStateOf<String?>(null) }
    var tripNameInput            by remember { mutableStateOf("") }
    var dontAskAgain             by remember { mutableStateOf(false) }
    var homeSwipeAccumulator     by remember { mutableFloatStateOf(0f) }

    // ── Permissions / restore ──────────────────────────────────────────────────

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        locationPermissionRefreshKey++
    }

    // Permissions are requested only when fine location is missing. On API 33 and later the
    // notification permission is requested with it. The callback ignores which permissions were
    // granted.
    LaunchedEffect(Unit) {
        val hasLocation = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasLocation) {
            permissionLauncher.launch(
                buildList {
                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                    add(Manifest.permission.ACCESS_COARSE_LOCATION)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        add(Manifest.permission.POST_NOTIFICATIONS)
                }.toTypedArray()
            )
        }
    }

    // This runs once when the screen enters composition, so a trip that was active earlier resumes
    // tracking state.
    LaunchedEffect(Unit) { recordingViewModel.restoreActiveTrip() }

    // ── Layout ─────────────────────────────────────────────────────────────────

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        TripMapAndControlsBy(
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
            onHomeSwipeAccumulatorChange = { homeSwipeAccumulator = it },
            onStartTracking         = {
                coroutineScope.launch {
                    // startTracking suspends. A null id means tracking did not start, so no name
                    // dialog is shown. The dialog is also skipped when auto-naming is off.
                    val tripId = recordingViewModel.startTracking()
                    if (tripId != null && autoNameEnabled) { pendingTripId = tripId; showNameDialog = true }
                }
            },
            onStopTracking          = { recordingViewModel.stopTracking(); liveMapViewModel.updateLocation(null) },
            onAddPoiPress           = { recordingViewModel.beginPoiCreationFromCurrentLocation() }
        )
    }

    // ── Name Trip Dialog ───────────────────────────────────────────────────────

    if (showNameDialog && pendingTripId != null) {
        // Every way out clears pendingTripId and dontAskAgain. Only the confirm button persists
        // the opt-out, both in state and in storage.
        AlertDialog(
            onDismissRequest = { showNameDialog = false; pendingTripId = null; dontAskAgain = false },
            confirmButton = {
                TextButton(onClick = {
                    if (dontAskAgain) { autoNameEnabled = false; writeMyTripsAutoNameEnabled(context, false) }
                    showNameDialog = false; pendingTripId = null; dontAskAgain = false
                }) { Text(text = stringResource(com.example.tripforfun.R.string.common_done)) }
            },
            dismissButton = {
                TextButton(onClick = { showNameDialog = false; pendingTripId = null; dontAskAgain = false }) {
                    Text(stringResource(com.example.tripforfun.R.string.common_cancel))
                }
            },
            title = { Text(stringResource(com.example.tripforfun.R.string.trip_name_dialog_title)) },
            text = { AlertDialogNameTripBy(
                tripNameInput         = tripNameInput,
                dontAskAgain          = dontAskAgain,
                onTripNameInputChange = { tripNameInput = it },
                onDontAskAgainChange  = { dontAskAgain = it }
            ) }
        )
    }

    // ── POI Dialog ─────────────────────────────────────────────────────────────

    if (showPoiDialog) {
        // Dismissing is ignored while a save is in progress. Otherwise the reset also clears any
        // pending camera launch string.
        PoiEditorDialog(
            title                     = stringResource(com.example.tripforfun.R.string.trip_poi_add_title),
            saveLabel                 = stringResource(when {
                // Saving takes priority over photo processing when choosing the label, for example
                // when both flags are true.
                isSavingPoi           -> com.example.tripforfun.R.string.common_saving
                isProcessingPoiPhoto  -> com.example.tripforfun.R.string.trip_preparing_photo
                else                  -> com.example.tripforfun.R.string.common_save
            }),
            poiTypes                  = poiTypes,
            draft                     = poiDraft,
            onDraftChange             = recordingViewModel::updatePoiDraft,
            onChoosePhoto             = { pendingPoiGalleryLauncher.launch(imagePickerRequest) },
            onTakePhoto               = { recordingViewModel.preparePendingPoiCameraCapture() },
            choosePhotoEnabled        = !isSavingPoi && !isProcessingPoiPhoto,
            takePhotoEnabled          = !isSavingPoi && !isProcessingPoiPhoto,
            onSave                    = { draft -> savePendingPoi(recordingViewModel, draft) },
            onDismiss                 = {
                if (!isSavingPoi) resetPoiDraftState(
                    recordingViewModel            = recordingViewModel,
                    pendingPoiCameraLaunchUriString = { pendingPoiCameraLaunchUriString = it }
                )
            }
        )
    }

    // Both flags are required, since the gallery callback needs a target id to act on.
    if (showExistingPoiPhotoChoice && existingPoiPhotoTargetId != null) {
        AlertDialog(
            onDismissRequest = recordingViewModel::dismissExistingPoiPhotoChoice,
            confirmButton = { AlertDialogExistingPoiBy(
                poiPhotoGalleryLauncher = poiPhotoGalleryLauncher,
                imagePickerRequest      = imagePickerRequest
            ) },
            dismissButton = { AlertDialogExistingPoiTextBy(recordingViewModel = recordingViewModel) },
            title = { Text(stringResource(com.example.tripforfun.R.string.trip_poi_photo_title)) },
            text = { Text(stringResource(com.example.tripforfun.R.string.trip_poi_photo_message)) }
        )
    }

    // ── Error Dialog ───────────────────────────────────────────────────────────

    if (errorMessage != null) {
        AlertDialog(
            onDismissRequest = recordingViewModel::clearError,
            confirmButton    = { TextButton(onClick = recordingViewModel::clearError) { Text(text = stringResource(com.example.tripforfun.R.string.common_ok)) } },
            title            = { Text(text = stringResource(com.example.tripforfun.R.string.trip_error_title)) },
            text             = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // The error text is small and scrollable so that long messages still fit
                    // inside the dialog.
                    Text(text = errorMessage.localized(context), fontSize = 12.sp)
                }
            }
        )
    }
}
