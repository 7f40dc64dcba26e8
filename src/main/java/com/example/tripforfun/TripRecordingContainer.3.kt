package com.example.tripforfun

import android.content.Context
import android.content.Intent
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.reduce

internal data class PendingPoiPlacement(
    val tripId: String,
    val coordinate: Coordinate,
    val mapPoint: TripMapPoint,
)

@OptIn(ExperimentalTime::class)
class TripRecordingContainer(
    internal val db: AppDatabase,
    internal val appContext: Context,
    private val userDataSyncLocalRepository: UserDataSyncLocalRepository,
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {
    override val store: Store<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> =
        store(TripRecordingUiState()) {
            // Runs when the store starts, consuming any restored draft trip id.
            init { consumeRestoredDraftTripId() }
            reduce { intent ->
                when (intent) {
                    is TripRecordingIntent.ObserveRecordingRoute -> observeRecordingRoute(intent.tripId)
                    TripRecordingIntent.ClearRecordingRoute -> updateState {
                        clearObservedRecordingRoute()
                    }

                    is TripRecordingIntent.RecordLocationUpdate -> recordLocationUpdate(intent.location)

                    TripRecordingIntent.ClearTrackingError -> updateState {
                        clearTrackingError()
                    }

                    is TripRecordingIntent.StartTracking -> updateState {
                        requestRecordingStart(intent.trip.tripId)
                    }

                    TripRecordingIntent.TrackingStarted -> updateState {
                        markLocalTrackingActive()
                    }

                    is TripRecordingIntent.TrackingFailed -> updateState {
                        markTrackingStartFailed(intent.tripId, intent.message)
                    }

                    TripRecordingIntent.StopTracking -> stopTracking()
                    TripRecordingIntent.PreparePoi -> preparePoi()
                    TripRecordingIntent.ConsumeRecordingCompletion -> updateState {
                        clearRecordingCompletion()
                    }

                    is TripRecordingIntent.ClearPoiFailure -> updateState {
                        clearPoiFailure(intent.failure)
                    }

                    is TripRecordingIntent.ActiveTripChanged -> updateState {
                        syncActiveTrackingFromSession(intent.trip)
                    }

                    is TripRecordingIntent.ResolveMetadataIfNeeded -> resolveMetadataIfNeeded(intent.trip)

                    is TripRecordingIntent.ObservePreference -> observePreference(
                        intent.tripId,
                        intent.preference
                    )

                    TripRecordingIntent.ClearPreferenceFailure -> updateState {
                        clearPreferenceSyncFailure()
                    }
                }
            }
        }

    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.stopTracking() {
        var tripId: String? = null
        // The active id is copied out of state before the suspending database work; with no active
        // trip, stopping does nothing.
        withState { tripId = activeTripId }
        val activeTripId = tripId ?: return

        // Move the recorded trip into pending review and refresh its route artifact off the main thread.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val trip = db.tripDao().getTripById(activeTripId)
                // A missing trip row is not treated as a failure: the service is still stopped and
                // the stop still completes.
                if (trip != null) {
                    // The current wall-clock time in milliseconds is passed to the pending-review
                    // transition.
                    val pendingReview = trip.asPendingReview(System.currentTimeMillis())
                    db.tripDao().updateTrip(pendingReview)
                    userDataSyncLocalRepository.refreshTripRouteArtifact(pendingReview.tripId, "recording_stop")
                }
            }
        }

        if (result.isFailure) {
            reportRecordingFailure(
                "recording_stop_db_failed",
                "Failed to stop local recording trip.",
                result.exceptionOrNull(),
                mapOf("tripIdPresent" to activeTripId.isNotBlank().toString()),
            )
            updateState { markRecordingStopFailed() }
            return
        }

        // The service is stopped only after the trip row is written, so a failed database update
        // leaves the location service running and returns before completion.
        appContext.stopService(Intent(appContext, LocationService::class.java))
        updateState { completeRecordingStop() }
    }

    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.preparePoi() {
        var tripId: String? = null
        var preparing = false
        withState {
            tripId = activeTripId
            preparing = isPreparingPoi
        }
        // Ignore repeated requests while a location is already being resolved.
        if (preparing) return

        // The preparing flag is set before the suspending location lookup, so repeated requests
        // made during it return early.
        updateState { beginPoiPreparation() }
        // tripId may be null here; it is passed on unchanged to location resolution and to
        // placement.
        val resolvedLocation = resolvePendingPoiLocation(appContext, tripId)
        // When no location can be resolved, preparation ends as failed and a toast is shown
        // instead of starting placement.
        if (resolvedLocation == null) {
            updateState { markPoiPreparationFailed() }
            action(TripRecordingAction.ShowToast(TripRecordingMessage.PoiLocationCaptureFailed))
            return
        }
        updateState { startPoiPlacement(resolvedLocation, tripId) }
    }
}
