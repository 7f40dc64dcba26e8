package com.example.tripforfun

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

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
    showNameDialog: MutableState<Boolean>
) {
    // The button column always clears the navigation bar by at least 118 dp, or 15% of the box
    // height if that is larger. With a 48 dp inset and an 800 dp height, that is max(166, 120) =
    // 166 dp.
    val systemBottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val actionButtonsBottomPadding =
        maxOf(systemBottomInset + 118.dp, (maxHeight * 0.15f))
    // With a 48 dp inset this is max(144, 136) = 144 dp. With no inset it is 136 dp, which can
    // reach up under the lowest button.
    val swipeTouchHeight = maxOf(systemBottomInset + 96.dp, 136.dp)

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Full-size live map panel.
        val liveMapUi = liveMapState.value
        // Reading the key here recomposes the map panel whenever the permission refresh counter
        // changes.
        val locationRefreshKey = locationPermissionRefreshKey.intValue
        // A null callback disables segment taps on the map whenever recording is not active.
        val onVisitedSegmentClick =
            if (isTracking) {
                val recordViewModel = recordingViewModel
                // Remembering the lambda keeps the same instance across recompositions while the
                // view model is unchanged.
                remember(recordViewModel) {
                    { poiId: Long -> recordViewModel.openExistingPoiPhotoChoice(poiId) }
                }
            } else {
                null
            }
        TripLiveMapPanel(
            liveMapViewModel,
            liveMapUi,
            currentTripId,
            locationRefreshKey,
            onVisitedSegmentClick,
            Modifier.fillMaxSize()
        )

        // Page swipe listener intentionally keeps only a minimal bottom strip free.
        // Action buttons are drawn above it, so recording/plan/POI controls handle their own taps.
        val swipeAccumulatorState = homeSwipeAccumulator
        // The detector is keyed on Unit, so recomposition never restarts it, and the lambdas it
        // calls are the ones captured when it first started.
        val pageSwipeModifier =
            Modifier.pointerInput(Unit) {
                // This lives inside the gesture coroutine. It is mirrored into
                // swipeAccumulatorState so the running offset can be read outside this handler.
                var accumulatedDrag = 0f
                detectDragGestures(
                    onDragStart = {
                        accumulatedDrag = 0f
                    },
                    onDrag = { change, dragAmount ->
                        accumulatedDrag += dragAmount.x
                        swipeAccumulatorState.floatValue = accumulatedDrag
                        if (abs(accumulatedDrag) > 96f) {
                            // Consuming the change stops other pointer handlers from also treating
                            // this drag as theirs.
                            change.consume() // Confirm swipe-page on threshold
                            onSwipeToNextPage()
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

        // The column is declared after the swipe strip, so it sits on top for hit testing. Button
        // taps reach the buttons before the strip.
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
                        // The MutableState holders are passed as objects rather than values, so
                        // the action reads and writes their current contents. That is why they are
                        // not remember keys.
                        tripStartRecordingAction(
                            isTracking, currentTripId, context,
                            locationPermissionLauncher, scope, recordingViewModel, autoNameEnabled,
                            pendingTripId, tripNameInput, showNameDialog
                        )
                    }
                }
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
                // The bound reference is remembered so the button gets the same onClick instance
                // while the view model is unchanged.
                val openPlan = remember(liveMapViewModel) {
                    liveMapViewModel::editActivePlan
                }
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
                        // This repeats the disabled state. A tap that lands before recomposition
                        // disables the button is ignored.
                        if (!isPreparingPoi) {
                            val ok =
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) ==
                                    PackageManager.PERMISSION_GRANTED
                            if (!ok) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.trip_gps_permission_first),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // This branch only asks for permissions and never calls
                                // preparePoi, so a POI is not started by this tap.
                                locationPermissionLauncher.launch(
                                    buildList {
                                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                                        // POST_NOTIFICATIONS is a runtime permission only from API
                                        // 33, so it is requested only there.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            add(Manifest.permission.POST_NOTIFICATIONS)
                                        }
                                    }.toTypedArray()
                                )
                            } else {
                                // Fine location is granted at this point. Coarse-only access still
                                // takes the request branch.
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
