/*
 * Offers one-tap trip recording actions: reporting the current state, starting or stopping a
 * recording, and dropping a quick POI at the current location. No state is kept in memory; each
 * call asks findActiveTrip whether a trip is active and branches on that. Starting inserts a Trip
 * and launches LocationService in the foreground with the trip id. Stopping persists the trip
 * through asPendingReview, refreshes its route artifact and stops the service. Each action returns
 * a TripRecordingQuickSnapshot, wrapped in a Result for the actions that change data.
 */
package com.example.tripforfun

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every default dependency is built from the application context, and so is appContext below.
 */
class TripRecordingQuickController(
    context: Context,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
    private val myPlacesRepository: MyPlacesRepository = MyPlacesRepository(context.applicationContext),
    private val userDataSyncLocalRepository: UserDataSyncLocalRepository = UserDataSyncLocalRepository(db)
) {
    private val appContext = context.applicationContext

    /**
     * With no active trip this yields (null, null, 0); the POI count is only queried, on the IO
     * dispatcher, when a trip exists.
     */
    suspend fun snapshot(): TripRecordingQuickSnapshot {
        val activeTrip = findActiveTrip(appContext)
        return TripRecordingQuickSnapshot(
            activeTrip?.tripId,
            activeTrip?.title,
            activeTrip?.let {
                withContext(Dispatchers.IO) { db.getEffectivePoisForTrip(it.tripId).size }
            } ?: 0
        )
    }

    suspend fun toggleRecording(): Result<TripRecordingQuickSnapshot> {
        val activeTrip = findActiveTrip(appContext)
        // The trip found here is handed to stopRecording, so the stop path does not look it up a
        // second time.
        return if (activeTrip == null) startRecording() else stopRecording(activeTrip)
    }

    suspend fun startRecording(): Result<TripRecordingQuickSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            val tripId = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val trip = Trip(
                tripId = tripId,
                title = nextAutoTripName(),
                startTime = now,
                updatedAt = now
            )
            db.tripDao().insertTrip(trip)
            val intent = Intent(appContext, LocationService::class.java).apply {
                putExtra("trip_id", tripId)
            }
            ContextCompat.startForegroundService(appContext, intent)
            TripRecordingQuickSnapshot(tripId, trip.title, 0)
        }.onFailure {
            findActiveTrip(appContext)?.let { activeTrip ->
                db.tripDao().updateTrip(activeTrip.asPendingReview(System.currentTimeMillis()))
            }
        }
    }

    suspend fun stopRecording(activeTrip: Trip? = null): Result<TripRecordingQuickSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            // With no trip to stop, the current snapshot comes back as a success, and nothing is
            // written and no service is stopped.
            val trip = activeTrip ?: findActiveTrip(appContext) ?: return@runCatching snapshot()
            val now = System.currentTimeMillis()
            val updatedTrip = trip.asPendingReview(now)
            // The trip update is committed before the refresh, so it stays saved even if the
            // refresh throws and the Result becomes a failure.
            db.tripDao().updateTrip(updatedTrip)
            try {
                userDataSyncLocalRepository.refreshTripRouteArtifact(updatedTrip.tripId, "recording_stop")
            } finally {
                appContext.stopService(Intent(appContext, LocationService::class.java))
            }
            // Reports the stopped state directly instead of querying again.
            TripRecordingQuickSnapshot(null, null, 0)
        }
    }

    suspend fun addQuickPoi(): Result<TripRecordingQuickSnapshot> {
        val activeTrip = findActiveTrip(appContext)
        // The location is resolved before any database work, and without one nothing is saved; the
        // retryable problem records whether a trip was active.
        val location = resolvePendingPoiLocation(appContext, activeTrip?.tripId) ?: return Result.failure(
            tripForFunProblemException(
                code = "QUICK_POI_LOCATION_UNAVAILABLE",
                source = "trip_recording",
                title = "Quick POI location is unavailable.",
                detail = "The app could not resolve a location for the quick POI action.",
                retryable = true,
                details = mapOf("hasActiveTrip" to (activeTrip != null).toString())
            )
        )
        return withContext(Dispatchers.IO) {
            runCatching {
                val now = System.currentTimeMillis()
                val draft = PoiEditorDraft(
                    title = "Android Auto",
                    note = "",
                    type = "Pramoga"
                )
                // Without an active trip the place is saved only to my places, with no source
                // trip.
                if (activeTrip == null) {
                    myPlacesRepository.saveDraftPlace(
                        draft = draft,
                        location = location,
                        sourceTripId = null,
                        createdAt = now
                    )
                } else {
                    val maxOriginal = db.poiDao().getOriginalPOIsForTrip(activeTrip.tripId).maxOfOrNull { it.orderIndex } ?: -1
                    val maxEdited = db.poiDao().getEditedPOIsForTrip(activeTrip.tripId).maxOfOrNull { it.orderIndex } ?: -1
                    // The index follows the highest index across both original and edited rows.
                    // For example, originals up to 2 and edited rows up to 4 give 5, and a trip
                    // with no POIs gives -1 + 1 = 0.
                    val orderIndex = maxOf(maxOriginal, maxEdited) + 1
                    // Both inserted rows share this id, and it is also passed to saveDraftPlace as
                    // sourcePoiId, which links the saved place to the trip POI.
                    val remoteId = stableTripPoiRemoteId(
                        tripId = activeTrip.tripId,
                        lat = location.lat,
                        lon = location.lon,
                        timestamp = now,
                        orderIndex = orderIndex
                    )
                    // The new POI is stored twice: as an edited row and as an original row.
                    db.poiDao().insertAll(
                        listOf(
                            POI(
                                tripId = activeTrip.tripId,
                                lat = location.lat,
                                lon = location.lon,
                                type = draft.type,
                                note = draft.note,
                                timestamp = now,
                                orderIndex = orderIndex,
                                isOriginal = false,
                                remoteId = remoteId,
                                title = draft.title,
                                altitudeMeters = location.altitudeMeters
                            ),
                            POI(
                                tripId = activeTrip.tripId,
                                lat = location.lat,
                                lon = location.lon,
                                type = draft.type,
                                note = draft.note,
                                timestamp = now,
                                orderIndex = orderIndex,
                                isOriginal = true,
                                remoteId = remoteId,
                                title = draft.title,
                                altitudeMeters = location.altitudeMeters
                            )
                        )
                    )
                    myPlacesRepository.saveDraftPlace(
                        draft = draft,
                        location = location,
                        sourceTripId = activeTrip.tripId,
                        sourcePoiId = remoteId,
                        createdAt = now
                    )
                }
                // The returned count is read after the inserts, so it includes the new POI as
                // getEffectivePoisForTrip reports it.
                snapshot()
            }
        }
    }

    private suspend fun nextAutoTripName(): String {
        val trips = db.tripDao().getAllTrips()
        val baseName = appContext.getString(R.string.trip_default_name_base)
        // Only titles that are exactly the base name, a space and digits count. With base "B", the
        // titles "B 1", "B 3" and "B x" give max 3, so the next number is 4. No match gives 1, and
        // digits that overflow Int are ignored.
        val nextNumber = trips.mapNotNull { trip ->
            Regex("^${Regex.escape(baseName)} (\\d+)$").matchEntire(trip.title)?.groupValues?.get(1)?.toIntOrNull()
        }.maxOrNull()?.plus(1) ?: 1
        return appContext.getString(R.string.trip_default_name, nextNumber)
    }
}
