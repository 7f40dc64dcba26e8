package com.example.tripforfun

import android.Manifest
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Top-level helpers for the trip home screen: reading and writing Compose state cells,
// handling camera and permission results, and starting, stopping and resetting trip recording.

private var MutableState<String?>.pendingPoiCameraUri: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.existingPoiCameraUri: String?
    get() = value
    set(value) { this.value = value }

private var MutableIntState.locationPermissionRefreshKey: Int
    get() = intValue
    set(value) { intValue = value }

private val State<TripRecordingUiState>.uiState: TripRecordingUiState
    get() = value

private val State<TripLiveMapUiState>.liveMapUiState: TripLiveMapUiState
    get() = value

private fun TripRecordingViewModel.clearPendingPoiDraft(
    pendingPoiCameraUriState: MutableState<String?>,
) {
    pendingPoiCameraUriState.pendingPoiCameraUri = null
    clearPendingPoiDraft()
}

/**
 * If the view model has a member with this signature, Kotlin resolves the call to the member, not
 * back to this extension.
 */
private fun TripRecordingViewModel.savePendingPoi(draft: PoiEditorDraft) {
    savePendingPoi(draft)
}

private fun onCameraPermissionResult(
    context: Context,
    pendingPoiCameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    recordingViewModel: TripRecordingViewModel,
    poiPhotoCameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPoiCameraUriState: MutableState<String?>,
    existingPoiCameraUriState: MutableState<String?>,
    permissions: Map<String, Boolean>,
) {
    // Granted is read from the context's current permission state, not from the result map.
    val granted = hasCameraCapturePermission(context)
    // A string that fails to parse becomes null and is then handled like a denial: the capture
    // completes with success = false and a toast is shown.
    val pendingPoiUri = pendingPoiCameraUriState.pendingPoiCameraUri?.let { uri ->
        runCatching { Uri.parse(uri) }.getOrNull()
    }
    val existingPoiUri = existingPoiCameraUriState.existingPoiCameraUri?.let { uri ->
        runCatching { Uri.parse(uri) }.getOrNull()
    }
    // The pending-POI capture takes precedence, and one result is applied to at most one of the
    // two stored URIs.
    if (pendingPoiCameraUriState.pendingPoiCameraUri != null) {
        // The stored URI is cleared before launching, so a later permission result cannot relaunch
        // the same capture.
        pendingPoiCameraUriState.pendingPoiCameraUri = null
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

private var MutableState<Boolean>.autoNameEnabled: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<Boolean>.showNameDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.pendingTripId: String?
    get() = value
    set(value) { this.value = value }

internal var MutableState<String?>.tripNameInput: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.dontAskAgain: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableFloatState.accumulator: Float
    get() = floatValue
    set(value) { floatValue = value }

internal fun TripRecordingViewModel.startTracking(tripId: String, name: String?) {
    startTracking(tripId, name)
}

private fun stopTracking(
    currentTripId: String?,
    recordingViewModel: TripRecordingViewModel,
    tripId: String,
    onStopped: () -> Unit = {},
) {
    // A stop request for any other trip is ignored, and onStopped is not called.
    val isCurrentTrip = tripId == currentTripId
    if (isCurrentTrip) {
        recordingViewModel.stopTracking()
        onStopped()
    }
}

private fun onLocationPermissionResult(
    context: Context,
    locationPermissionRefreshKeyState: MutableIntState,
    permissions: Map<String, Boolean>,
) {
    // Bumped on every result, granted or not, so state keyed on it is recomputed.
    locationPermissionRefreshKeyState.locationPermissionRefreshKey += 1
    // A coarse-only grant still counts as missing and shows the toast.
    val fineGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
    if (!fineGranted) {
        Toast.makeText(
            context,
            context.getString(R.string.trip_gps_permission_required),
            Toast.LENGTH_SHORT,
        ).show()
    }
}

private fun resetPoiDraftState(
    recordingViewModel: TripRecordingViewModel,
    pendingPoiCameraUriState: MutableState<String?>,
) {
    recordingViewModel.clearPendingPoiDraft(pendingPoiCameraUriState)
}
