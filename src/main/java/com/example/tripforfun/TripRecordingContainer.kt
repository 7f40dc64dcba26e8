package com.example.tripforfun

import android.content.Context
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

class TripRecordingContainer(
    context: Context,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext)
) : Container<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> {

    /**
     * Application context keeps repositories from holding an Activity.
     */
    private val appContext = context.applicationContext

    private val mediaRepository = MediaCaptureRepository(appContext)

    private val myPlacesRepository = MyPlacesRepository(appContext)

    private val userDataSyncLocalRepository = UserDataSyncLocalRepository(db)

    override val store: Store<TripRecordingUiState, TripRecordingIntent, TripRecordingAction> = store(
        initial = TripRecordingUiState()
    ) {
        configure {
            name = "TripRecordingStore"
            debuggable = BuildConfig.DEBUG
        }

        recover { exception ->
            reportRecordingFailure(
                "recording_store_recover",
                "Trip recording store recovered from an exception.",
                exception
            )
            updateState { recoverStateUpdate() }
            // Returning null marks the exception as handled, so the store keeps running instead of
            // rethrowing it.
            null
        }

        init { restoreActiveTrip() }
        reduce { intent -> handleIntent(intent) }
    }

    private suspend fun PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>.restoreActiveTrip() {
        var alreadyTracking = false
        // Init can run again when the store restarts; an in-progress trip must not be overwritten
        // by the restored one.
        withState { alreadyTracking = isTracking }
        if (alreadyTracking) return

        // No active trip leaves the initial state untouched.
        val activeTrip = findActiveTrip(appContext) ?: return
        updateState { restoreActiveTripUpdate(activeTrip) }
    }

}
