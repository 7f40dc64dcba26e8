package com.example.tripforfun

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Store container responsible for observing trip data, current location, and active plan polling.
 */
class TripLiveMapContainer(
    context: Context,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
    private val executionPersistence: TripArchitectExecutionPersistence =
        TripArchitectExecutionPersistence(context.applicationContext),
) : Container<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction> {

    /**
     * The application context keeps this container from holding on to an Activity.
     */
    private val appContext = context.applicationContext
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext)

    private var tripPollingJob: Job? = null
    private var locationJob: Job? = null
    private var activePlanPollingJob: Job? = null

    private var observedTripId: String? = null
    /**
     * Null means nothing is being observed yet, so the first Observe always differs from both true
     * and false and starts location handling.
     */
    private var observedLocationPermission: Boolean? = null

    override val store = store(TripLiveMapUiState()) {
        configure {
            debuggable = BuildConfig.DEBUG
            name = "TripLiveMapStore"
        }
        // Any unhandled error resets the state to empty with an error message.
        recover { throwable ->
            updateState {
                copy(
                    selectedTripId = null,
                    trackPoints = emptyList(),
                    poiPoints = emptyList(),
                    poiIdsByIndex = emptyList(),
                    currentLocation = null,
                    hasLocationPermission = false,
                    errorMessage = throwable.message ?: "Unable to load live trip map.",
                    activePlan = null,
                    isStoppingActivePlan = false,
                    stopActivePlanError = null,
                    isLoading = false,
                )
            }
            // Returning null treats the error as handled.
            null
        }
        reduce { intent ->
            when (intent) {
                is TripLiveMapIntent.Observe -> {
                    observe(intent.currentTripId, intent.hasLocationPermission)
                }

                TripLiveMapIntent.StopObserving -> {
                    stopObserving()
                }

                is TripLiveMapIntent.TripSnapshotLoaded -> {
                    updateState {
                        copy(
                            selectedTripId = intent.tripId,
                            trackPoints = intent.trackPoints,
                            poiPoints = intent.poiPoints,
                            poiIdsByIndex = intent.poiIdsByIndex,
                            isLoading = false,
                            errorMessage = null,
                        )
                    }
                }

                TripLiveMapIntent.ClearTripState -> {
                    updateState {
                        copy(
                            selectedTripId = null,
                            trackPoints = emptyList(),
                            poiPoints = emptyList(),
                            poiIdsByIndex = emptyList(),
                            isLoading = false,
                        )
                    }
                }

                is TripLiveMapIntent.LocationPermissionChanged -> {
                    updateState { copy(hasLocationPermission = intent.hasPermission) }
                }

                is TripLiveMapIntent.LocationUpdated -> {
                    // A received location implies permission was granted.
                    updateState {
                        copy(
                            currentLocation = intent.currentLocation,
                            hasLocationPermission = true,
                        )
                    }
                }

                TripLiveMapIntent.ClearLocationState -> {
                    updateState {
                        copy(
                            currentLocation = null,
                            hasLocationPermission = false,
                        )
                    }
                }

                is TripLiveMapIntent.ActivePlanLoaded -> {
                    updateState {
                        copy(
                            activePlan = intent.activePlan,
                            stopActivePlanError = null,
                        )
                    }
                }

                TripLiveMapIntent.ClearActivePlan -> {
                    updateState {
                        copy(
                            activePlan = null,
                            isStoppingActivePlan = false,
                            stopActivePlanError = null,
                        )
                    }
                }

                // The stopping flag is set before the suspending call, so it shows for the whole
                // IO call.
                TripLiveMapIntent.StopActivePlanRequested -> {
                    updateState {
                        copy(
                            isStoppingActivePlan = true,
                            stopActivePlanError = null,
                        )
                    }
                    stopActivePlan()
                }
            }
        }
    }

    private suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.observe(
        currentTripId: String?,
        hasLocationPermission: Boolean,
    ) {
        updateState {
            copy(
                selectedTripId = currentTripId,
                hasLocationPermission = hasLocationPermission,
                isLoading = true,
                errorMessage = null,
            )
        }

        // Restarts only when the trip id changes. Repeated Observe intents for the same trip keep
        // the running database collection.
        if (observedTripId != currentTripId) {
            observedTripId = currentTripId
            restartTripPolling(tripId = currentTripId)
        }

        if (observedLocationPermission != hasLocationPermission) {
            observedLocationPermission = hasLocationPermission
            restartLocationUpdates(hasPermission = hasLocationPermission)
        }

        // Plan polling is started once per observing session. stopObserving() nulls the job so the
        // next Observe starts it again.
        if (activePlanPollingJob == null) {
            restartActivePlanPolling()
        }
    }

    private suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.stopObserving() {
        tripPollingJob?.cancel()
        tripPollingJob = null
        locationJob?.cancel()
        locationJob = null
        activePlanPollingJob?.cancel()
        activePlanPollingJob = null
        // Resetting these forces the next Observe to restart both jobs, even with the same
        // arguments.
        observedTripId = null
        observedLocationPermission = null
    }

    private suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.restartTripPolling(
        tripId: String?,
    ) {
        tripPollingJob?.cancel()
        tripPollingJob = null

        // A null trip clears all trip data and leaves no polling job running.
        if (tripId == null) {
            updateState {
                copy(
                    selectedTripId = null,
                    trackPoints = emptyList(),
                    poiPoints = emptyList(),
                    poiIdsByIndex = emptyList(),
                    errorMessage = null,
                    isLoading = false,
                )
            }
            return
        }

        tripPollingJob = launch {
            db.tripPointDao().observeTripState(tripId).collectLatest { pollingState ->
                updateState {
                    copy(
                        selectedTripId = tripId,
                        trackPoints = pollingState.trackPoints,
                        poiPoints = pollingState.poiPoints,
                        poiIdsByIndex = pollingState.poiIdsByIndex,
                        isLoading = false,
                        errorMessage = null,
                    )
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.restartLocationUpdates(
        hasPermission: Boolean,
    ) {
        locationJob?.cancel()
        locationJob = null

        // Without permission no location request is made, and any last known location is dropped.
        if (!hasPermission) {
            updateState {
                copy(
                    currentLocation = null,
                    hasLocationPermission = false,
                )
            }
            return
        }

        locationJob = launch {
            locationUpdates().collectLatest { point ->
                updateState {
                    copy(
                        currentLocation = point,
                        hasLocationPermission = true,
                    )
                }
            }
        }
    }

    private fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.restartActivePlanPolling() {
        activePlanPollingJob?.cancel()
        activePlanPollingJob = launch {
            while (true) {
                try {
                    ensureActive()
                    val plan = executionPersistence.observePlan().first()
                    updateState {
                        copy(
                            activePlan = plan,
                            stopActivePlanError = null,
                        )
                    }
                } catch (ce: CancellationException) {
                    // Rethrown so that cancel() ends the loop rather than being reported as a plan
                    // error.
                    throw ce
                } catch (t: Throwable) {
                    // A failure can arrive after the job was cancelled. It is turned into a
                    // cancellation here so a stopped loop ends instead of writing an error into
                    // state.
                    if (coroutineContext[Job]?.isActive != true) {
                        throw CancellationException("Active plan polling stopped because scope is no longer active.")
                    }
                    updateState {
                        copy(
                            activePlan = null,
                            stopActivePlanError = t.message ?: "Failed to observe active plan.",
                        )
                    }
                }
                // Runs after both success and failure, so the plan is read once about every 5
                // seconds. Only the first emission of observePlan() is taken on each pass. The
                // delay is also where a cancelled loop stops.
                delay(5_000L)
            }
        }
    }

    private suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.stopActivePlan() {
        val result = withContext(Dispatchers.IO) {
            runCatching { executionPersistence.clear() }
        }
        val exception = result.exceptionOrNull()
        updateState {
            copy(
                isStoppingActivePlan = false,
                stopActivePlanError = exception?.message ?: exception?.let { "Unable to stop active plan." },
                activePlan = if (exception == null) null else activePlan,
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun locationUpdates(): Flow<GeoPoint> = callbackFlow {
        // High accuracy with a 5000 ms target interval. Updates never come faster than 3000 ms
        // apart.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5000L,
        ).setMinUpdateIntervalMillis(3000L).build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Results without a last location are skipped.
                val location = result.lastLocation ?: return
                // trySend does not suspend, as the callback requires. Its result is ignored, so a
                // point is dropped if the channel cannot take it.
                trySend(GeoPoint(latitude = location.latitude, longitude = location.longitude))
            }
        }

        try {
            // Callbacks are delivered on the main thread.
            fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (_: SecurityException) {
            close()
        }

        // Keeps the flow open until the collector is cancelled, then unregisters the callback so
        // updates stop.
        awaitClose {
            fusedLocationClient.removeLocationUpdates(callback)
        }
    }

    data class LiveTripSnapshot(
        val trackPoints: List<GeoPoint>,
        val pois: List<PoiPoint>,
        val poiIdsByIndex: List<Long>,
    )
}
