package com.example.tripforfun

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

private fun handleTripClick(
    isTracking: Boolean,
    currentTripId: String?,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    recordingViewModel: TripRecordingViewModel,
    autoNameEnabled: MutableState<Boolean>,
    pendingTripId: MutableState<String>,
    tripNameInput: MutableState<String>,
    showNameDialog: MutableState<Boolean>
) {
    // While tracking, a click only stops the trip and never starts one. With no current id, the
    // click does nothing.
    if (isTracking) {
        currentTripId?.let {
            stopTracking(it, recordingViewModel, it)
        }
        return
    }

    // Check permission first
    val hasGps =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    // Without fine location, this click shows a hint, asks for permissions and returns without
    // starting a trip.
    if (!hasGps) {
        Toast.makeText(
            context,
            context.getString(R.string.trip_gps_permission_first),
            Toast.LENGTH_SHORT
        ).show()

        // Coarse location is requested along with fine, but only fine location decides whether a
        // trip may start.
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Notification permission is a runtime permission only from API 33 (TIRAMISU), so older
        // versions never ask for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        locationPermissionLauncher.launch(perms.toTypedArray())
        return
    }

    val newId = UUID.randomUUID().toString()
    if (autoNameEnabled.readAutoNameEnabled()) {
        scope.launch {
            saveTripWithAutoName(context, newId, recordingViewModel)
        }
    } else {
        // The id is stored because the trip is only saved after the name dialog is answered.
        pendingTripId.writePendingTripId(newId)
        scope.launch {
            askForTripName(context, tripNameInput, showNameDialog)
        }
    }
}

@Composable
private fun tripScreenColumnContent (
    tripNameInput: MutableState<String>,
    dontAskAgain: MutableState<Boolean>
){
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start

    ) {
        OutlinedTextField(
            value = tripNameInput.readTripNameInput(),
            onValueChange = { newText -> tripNameInput.writeTripNameInput(newText) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.trip_enter_name)) },
            singleLine = true
        )

        Spacer(Modifier.height(8.dp))

        // The whole row toggles the flag, so tapping the label text works too. The checkbox still
        // sets the flag directly through its own callback.
        Row(
            modifier = Modifier.clickable {
                dontAskAgain.writeDontAskAgain(!dontAskAgain.readDontAskAgain())
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = dontAskAgain.readDontAskAgain(),
                onCheckedChange = { wantAuto -> dontAskAgain.writeDontAskAgain(wantAuto) }
            )
            Text(text = stringResource(R.string.trip_auto_name), fontSize = 14.sp)
        }
    }
}
