package com.example.tripforfun

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val discoveryRepository: TripArchitectDiscoveryRepository,
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource,
    private val tripArchitectDiagnosticAtByKey: MutableMap<String, Long>,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {
    private var routeCorridorPoisJob: Job? = null

    internal fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startRouteCorridorPoisRefreshForConfirmedVariant() {
        // Cancelling the previous job leaves one corridor load running, so an older response can
        // never overwrite a newer one.
        routeCorridorPoisJob?.cancel()
        routeCorridorPoisJob = launch {
            this@startRouteCorridorPoisRefreshForConfirmedVariant.refreshRouteCorridorPoisForConfirmedVariant()
        }
    }

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.refreshRouteCorridorPoisForConfirmedVariant() {
        var variant: TripArchitectRouteVariantUi? = null
        var corridorWidthMeters = 1000
        // Variant and width are read in one state snapshot. With no confirmed variant, nothing
        // loads and state is left untouched.
        withState {
            variant = confirmedRouteCorridorPoisVariant()
            corridorWidthMeters = routeCorridorPoisCorridorWidthMeters
        }
        variant?.let { confirmedVariant ->
            loadRouteCorridorPois(confirmedVariant, corridorWidthMeters)
        }
    }

    private fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startRouteCorridorPoisRefresh(
        variant: TripArchitectRouteVariantUi,
        corridorWidthMeters: Int,
    ) {
        routeCorridorPoisJob?.cancel()
        routeCorridorPoisJob = launch {
            this@startRouteCorridorPoisRefresh.loadRouteCorridorPois(variant, corridorWidthMeters)
        }
    }

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.loadRouteCorridorPois(
        variant: TripArchitectRouteVariantUi,
        corridorWidthMeters: Int,
    ) {
        // The loading state is set before the request starts.
        updateState {
            loadRouteCorridorPoisLoadingState()
        }
        val result = withContext(Dispatchers.IO) {
            runCatching {
                discoveryRepository.loadRouteCorridorPoiSuggestions(
                    routePoints = variant.points,
                    corridorWidthMeters = corridorWidthMeters,
                )
            }
        }
        // runCatching also catches CancellationException, so it is rethrown. A job cancelled by a
        // newer refresh then neither reports a failure nor writes its stale result.
        result.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            reportTripArchitectFailure(
                pipeline = this@loadRouteCorridorPois,
                surface = TripArchitectDiagnosticsSurface.RouteCorridorPois,
                error = error,
                metadata = mapOf(
                    "operation" to "route_corridor_pois",
                    "routePoints" to variant.points.size.toString(),
                    "corridorWidthMeters" to corridorWidthMeters.toString(),
                ),
                diagnosticsDataSource = diagnosticsDataSource,
                tripArchitectDiagnosticAtByKey = tripArchitectDiagnosticAtByKey,
            )
        }
        // Runs on success and on failure alike, so the loading state always ends after a completed
        // request. On failure the report is sent first.
        updateState {
            loadRouteCorridorPoisResultState(
                variant = variant,
                corridorWidthMeters = corridorWidthMeters,
                result = result,
            )
        }
    }
}
