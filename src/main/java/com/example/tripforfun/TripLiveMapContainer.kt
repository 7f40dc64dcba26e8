/*
 * Drives a live map screen's state from three background loops: trip polling, device location
 * updates, and a poll of the persisted active route plan every five seconds. observe stores the
 * trip id and permission flag it last saw and restarts only the loop whose input changed. The plan
 * poll is started once and then keeps running. stopObserving cancels all three and forgets the
 * stored inputs, so the next observe starts every loop again. Every result reaches the screen
 * through updateState, and recover resets the state to empty lists with an error message when the
 * store pipeline throws.
 */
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
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Store container responsible for observing trip data, current location, and active plan polling.
 */
class TripLiveMapContainer internal constructor(
    context: Context,
    internal val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
    internal val executionPersistence: TripArchitectExecutionPersistence =
        TripArchitectExecutionPersistence(context.applicationContext),
) : Container<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction> {

    private val appContext = context.applicationContext
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext)

    /**
     * Each restart cancels the previous job before it launches a new one, so at most one loop of
     * each kind is running at a time.
     */
    private var tripPollingJob: Job? = null
    private var locationJob: Job? = null
    private var activePlanPollingJob: Job? = null

    /**
     * Null means nothing has been observed yet. The first observe call therefore always differs:
     * for example, observe("a", false) compares null with false and runs
     * restartLocationUpdates(false).
     */
    private var observedTripId: String? = null
    private var observedLocationPermission: Boolean? = null

    override val store = store(TripLiveMapUiState()) {
        configure {
            debuggable = BuildConfig.DEBUG
            name = "TripLiveMapStore"
        }
        // Returning null marks the throwable as handled, so the store keeps running with the
        // cleared state and RefreshFailed.
        recover { throwable ->
            updateState {
                copy(
                    currentTripId = null,
                    trackPoints = emptyList(),
                    pois = emptyList(),
                    poiIdsByIndex = emptyList(),
                    currentLocation = null,
                    hasLocationPermission = false,
                    errorMessage = TripLiveMapMessage.RefreshFailed,
                ).withActivePlanSnapshot(null)
            }
            null
        }
        reduce { intent -> reduceIntent(this, intent, consume = true) }
    }

    internal suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.observe(
        currentTripId: String?,
        hasLocationPermission: Boolean,
    ) {
        // The inputs are written and the old error is cleared before any loop is restarted, so the
        // screen shows the new trip id at once.
        updateState {
            copy(
                currentTripId = currentTripId,
                hasLocationPermission = hasLocationPermission,
                errorMessage = null,
            )
        }

        // Calling observe again with the same trip id leaves the running poll alone instead of
        // restarting it.
        if (observedTripId != currentTripId) {
            observedTripId = currentTripId
            restartTripPolling(tripId = currentTripId)
        }

        if (observedLocationPermission != hasLocationPermission) {
            observedLocationPermission = hasLocationPermission
            restartLocationUpdates(hasPermission = hasLocationPermission)
        }

        // The plan poll does not depend on either input. It starts again only after stopObserving
        // has set the job to null.
        if (activePlanPollingJob == null) {
            restartActivePlanPolling()
        }
    }

    internal suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.stopObserving() {
        tripPollingJob?.cancel()
        tripPollingJob = null
        locationJob?.cancel()
        locationJob = null
        activePlanPollingJob?.cancel()
        activePlanPollingJob = null
        observedTripId = null
        observedLocationPermission = null
    }

    private suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.restartTripPolling(
        tripId: String?,
    ) {
        tripPollingJob?.cancel()
        tripPollingJob = null

        // With no trip, the track and POI lists are emptied and no polling job is launched.
        if (tripId == null) {
            updateState {
                copy(
                    currentTripId = null,
                    trackPoints = emptyList(),
                    pois = emptyList(),
                    poiIdsByIndex = emptyList(),
                    errorMessage = null,
                )
            }
            return
        }

        tripPollingJob = launch {
            restartTripPollingLoop(this@restartTripPolling, this@TripLiveMapContainer, tripId)
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.restartLocationUpdates(
        hasPermission: Boolean,
    ) {
        locationJob?.cancel()
        locationJob = null

        // Without permission, no location flow is opened, and any location left from an earlier
        // run is dropped.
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
            // collectLatest turns each fix into one state update that also sets
            // hasLocationPermission to true.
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
                    // The file read runs on the IO dispatcher. When nothing is stored, the
                    // snapshot is null, which clears the plan from the state.
                    val plan = withContext(Dispatchers.IO) {
                        executionPersistence.load()?.toActiveRouteExecutionMapSnapshot()
                    }
                    updateState { withActivePlanSnapshot(plan) }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    // A failure that happens after the job has stopped ends the loop instead of
                    // writing an error into the state.
                    if (coroutineContext[Job]?.isActive != true) {
                        throw CancellationException("Active plan polling stopped because scope is no longer active.")
                    }
                    updateState { withActivePlanSnapshot(null).copy(errorMessage = TripLiveMapMessage.RefreshFailed) }
                }
                // Runs after both success and failure, so the plan is read once about every 5
                // seconds. The delay is also where a cancelled loop stops.
                delay(5_000L)
            }
        }
    }

    internal suspend fun PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>.stopActivePlan() {
        // runCatching turns a failed clear into a Result, so stopActivePlanUpdate can handle both
        // outcomes without throwing.
        val result = withContext(Dispatchers.IO) {
            runCatching { executionPersistence.clear() }
        }
        updateState { stopActivePlanUpdate(result, this) }
    }

    @SuppressLint("MissingPermission")
    private fun locationUpdates(): Flow<GeoPoint> = callbackFlow {
        // High accuracy, an update about every 5000 ms, and never more often than once every 3000
        // ms.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5000L,
        ).setMinUpdateIntervalMillis(3000L).build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Results that carry no last location are skipped.
                val location = result.lastLocation ?: return
                // trySend does not suspend, so the callback never blocks the main looper it runs
                // on.
                trySend(GeoPoint(lat = location.latitude, lon = location.longitude))
            }
        }

        try {
            fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (_: SecurityException) {
            close()
        }

        // Runs when the collector is cancelled, for example by restartLocationUpdates, so the
        // callback is unregistered each time the flow stops.
        awaitClose {
            fusedLocationClient.removeLocationUpdates(callback)
        }
    }

    /**
     * Bundles the three trip lists that the UI state holds under the same names.
     */
    data class LiveTripSnapshot(
        val trackPoints: List<GeoPoint>,
        val pois: List<PoiPoint>,
        val poiIdsByIndex: List<Long>,
    )
}
