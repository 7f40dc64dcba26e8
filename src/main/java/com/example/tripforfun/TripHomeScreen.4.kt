package com.example.tripforfun

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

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
    TextButton(
        onClick = remember(context, recordingViewModel) {
            {
                // Read the id before it is cleared below; a null pending id throws here.
                val tripId = getPendingTripId(pendingTripId)!!
                // A blank or whitespace-only name falls back to the default name resource.
                val name = getTripNameInput(tripNameInput).ifBlank {
                    context.getString(R.string.trip_default_name_base)
                }
                setShowNameDialog(showNameDialog, false)
                setPendingTripId(pendingTripId, null)
                // The checkbox is read before it is reset below, so the choice applies to this
                // start.
                if (getDontAskAgain(dontAskAgain)) {
                    setAutoNameEnabled(autoNameEnabled, true)
                    // Auto-naming is turned on in state and also written through the context.
                    com.example.tripforfun.writeMyTripsAutoNameEnabled(context, true)
                }
                setDontAskAgain(dontAskAgain, false)
                // Tracking starts only after the dialog state has been cleared.
                startTracking(recordingViewModel, tripId, name)
            }
        },
        content = { androidx.compose.material3.Text("Start") }
    )
}

@Composable
private fun cancelTripButton(
    showNameDialog: MutableState<Boolean>,
    pendingTripId: MutableState<String?>,
    dontAskAgain: MutableState<Boolean>
) {
    TextButton(
        onClick = remember {
            {
                // Cancelling clears the same state as Start but discards the checkbox choice and
                // starts nothing.
                setShowNameDialog(showNameDialog, false)
                setPendingTripId(pendingTripId, null)
                setDontAskAgain(dontAskAgain, false)
            }
        },
        content = { androidx.compose.material3.Text("Cancel") }
    )
}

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

@Composable
private fun poiCameraButton(recordingViewModel: TripRecordingViewModel) {
    TextButton(
        onClick = remember(recordingViewModel) {
            { recordingViewModel.prepareExistingPoiCameraCapture() }
        },
        content = { androidx.compose.material3.Text(stringResource(R.string.trip_poi_camera_action)) }
    )
}
