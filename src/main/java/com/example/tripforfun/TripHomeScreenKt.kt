/*
 * Holds helpers for the trip home screen: choosing the next default trip name from stored trips,
 * reacting to the start/stop trip button, and drawing the name-entry form. handleTripClick stops
 * the current recording, requests location permissions, or creates a new trip id. With that id it
 * either starts an auto-named trip or prepares a name for the naming dialog. The MutableState
 * parameters are shared with the caller's UI, so the form reads and writes the same name and
 * checkbox state that the click handler prepares.
 */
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
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val HOME_MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

private const val HOME_IDLE_INITIAL_ZOOM = 13.0

// Zoom de suivi fixe.
private const val HOME_TRACKING_ZOOM = 16.5

// ~15s d'inactivite avant de recentrer automatiquement sur la position.
private const val HOME_AUTO_CENTER_IDLE_TIMEOUT_MS = 15_000L

// Marges de camera pour que la position affichee reste bien
// au-dessus du panneau de boutons en bas d'ecran.
private const val HOME_CAMERA_TOP_PADDING_DP = 28
private const val HOME_CAMERA_BOTTOM_PADDING_DP = 248
private const val HOME_CAMERA_SIDE_PADDING_DP = 20

/**
 * Reads every stored trip and keeps only titles that are exactly the localized base, a space and
 * digits. The base is escaped, so any regex characters in it match literally. For example, titles
 * "Trip 2", "Trip 5" and "Trip 5b" give 5 + 1 = 6; numbers too large for Int are dropped by
 * toIntOrNull.
 */
suspend fun generateAutoTripName(context: Context): String {
    val tripDao = AppDatabase.getInstance(context).tripDao()
    val existingTrips = tripDao.getAllTrips()
    val base = context.getString(R.string.trip_default_name_base)
    val pattern = Regex("^" + Regex.escape(base) + " (\\d+)$")

    // Numero suivant le plus grand "<base> N" existant, 1 s'il n'y en a aucun.
    val nextNumber = existingTrips
        .mapNotNull { trip ->
            pattern.matchEntire(trip.title)?.groupValues?.get(1)?.toIntOrNull()
        }
        .maxOrNull()
        ?.plus(1)
        ?: 1

    // The chosen number is formatted into the trip_default_name resource.
    return context.getString(R.string.trip_default_name, nextNumber)
}

internal fun handleTripClick(
    isTracking: Boolean,
    currentTripId: String?,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    recordingViewModel: TripRecordingViewModel,
    autoNameEnabled: MutableState<Boolean>,
    pendingTripId: MutableState<String?>,
    tripNameInput: MutableState<String>,
    showNameDialog: MutableState<Boolean>
) {
    // While recording, a click only stops the trip. With no current id it does nothing, but it
    // still returns and never starts a second trip.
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

    // Without fine location the user is told and permissions are requested; this call starts no
    // trip.
    if (!hasGps) {
        Toast.makeText(
            context,
            context.getString(R.string.trip_gps_permission_first),
            Toast.LENGTH_SHORT
        ).show()

        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // The notification permission exists only from API 33 (Tiramisu), so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        locationPermissionLauncher.launch(perms.toTypedArray())
        return
    }

    // Each start gets a fresh random UUID as the trip id.
    val newId = UUID.randomUUID().toString()
    if (autoNameEnabled.autoNameEnabled) {
        scope.launch {
            startAutoNamedTrip(context, newId, recordingViewModel)
        }
    } else {
        // The id is kept in pendingTripId and no trip is started here; a name is prepared for the
        // dialog instead.
        pendingTripId.pendingTripId = newId
        scope.launch {
            prepareAutoTripName(context, tripNameInput, showNameDialog)
        }
    }
}

@Composable
internal fun tripScreenColumnContent (
    tripNameInput: MutableState<String>,
    dontAskAgain: MutableState<Boolean>
){
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start

    ) {
        // The field is bound to tripNameInput, so edits go straight into the shared state.
        OutlinedTextField(
            value = tripNameInput.tripNameInput,
            onValueChange = { newText -> tripNameInput.tripNameInput = newText },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.trip_enter_name)) },
            singleLine = true
        )

        Spacer(Modifier.height(8.dp))

        // The whole row toggles the flag, so tapping the label works like tapping the checkbox.
        Row(
            modifier = Modifier.clickable {
                dontAskAgain.dontAskAgain = !dontAskAgain.dontAskAgain
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = dontAskAgain.dontAskAgain,
                onCheckedChange = { wantAuto -> dontAskAgain.dontAskAgain = wantAuto }
            )
            Text(text = stringResource(R.string.trip_auto_name), fontSize = 14.sp)
        }
    }
}
