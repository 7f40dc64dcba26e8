package com.example.tripforfun

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripRecordingContainer(
    context: Context,
    private val db: AppDatabase,
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {
    private val appContext = context.applicationContext


    // Saves the new trip locally, then starts the location service; if the service cannot start,
    // the saved trip is closed and kept as a draft.
    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.startTracking(
        tripId: String,
        title: String,
    ) {
        updateState { copy(isStarting = true) }

        val saved = withContext(Dispatchers.IO) {
            runCatching {
                // One timestamp is used for both fields, so a new trip has startTime equal to
                // updatedAt.
                val now = System.currentTimeMillis()
                db.tripDao().insertTrip(
                    Trip(
                        id = tripId,
                        title = title,
                        startTime = now,
                        updatedAt = now,
                    ),
                )
            }
        }
        if (saved.isFailure) {
            reportRecordingFailure(
                tag = "recording_start_db_failed",
                message = "Failed to create local recording trip.",
                error = saved.exceptionOrNull(),
                details = mapOf("tripIdPresent" to tripId.isNotBlank().toString()),
            )
            updateState { copy(isStarting = false) }
            return
        }

        // Reached only after the insert succeeded, so the service is never given an id without a
        // stored trip.
        val serviceStarted = runCatching {
            val intent = Intent(appContext, LocationService::class.java).apply {
                putExtra("trip_id", tripId)
            }
            ContextCompat.startForegroundService(appContext, intent)
        }
        if (serviceStarted.isSuccess) {
            // Recording counts as started only once the start call has returned without throwing.
            updateState { copy(isStarting = false, isRecording = true, tripId = tripId, title = title) }
        } else {
            reportRecordingFailure(
                tag = "recording_start_service_failed",
                message = "Failed to start foreground location service.",
                error = serviceStarted.exceptionOrNull(),
                details = mapOf("tripIdPresent" to tripId.isNotBlank().toString()),
            )
            // A service that fails to start leaves a trip row already written, so that row is
            // closed as a draft; if the row is not found, nothing is changed.
            withContext(Dispatchers.IO) {
                db.tripDao().getTripById(tripId)?.let { trip ->
                    val now = System.currentTimeMillis()
                    db.tripDao().updateTrip(
                        trip.copy(
                            endTime = now,
                            completionState = "draft",
                            updatedAt = now,
                        ),
                    )
                }
            }
            updateState { copy(isStarting = false) }
        }
    }
}
