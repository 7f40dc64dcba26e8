package com.example.tripforfun

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val discoveryRepository: TripArchitectDiscoveryRepository,
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    private var routePreviewJob: Job? = null
    private val tripArchitectDiagnosticAtByKey = mutableMapOf<String, Long>()

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.refreshHomeSuggestions(
        includeOsm: Boolean,
        requestVersion: Long,
    ) {
        var center: GeoPoint? = null
        var bbox: ServerDiscoveryBoundingBoxDto? = null
        var radiusMeters = 0
        var categories: Set<TripArchitectContentCategory> = emptySet()
        var query: String? = null

        // Snapshot the discovery inputs from the current state.
        withState {
            center = homeCenter
            bbox = homeBoundingBox
            radiusMeters = homeRadiusMeters
            categories = selectedCategories
            query = homeQuery
        }

        // Any earlier error is cleared so it does not stay visible while the new load runs.
        updateState {
            copy(isLoadingSuggestions = true, suggestionsError = null)
        }

        val result = withContext(Dispatchers.IO) {
            runCatching {
                discoveryRepository.loadSuggestions(
                    center,
                    bbox,
                    radiusMeters,
                    categories,
                    query,
                    includeOsm,
                )
            }
        }

        val failure = result.exceptionOrNull()
        // runCatching also catches coroutine cancellation, so it is rethrown here; otherwise a
        // cancelled load would show up as a suggestions error and be reported as a failure.
        if (failure != null && failure is CancellationException) throw failure

        updateState {
            // A newer request has bumped homeSuggestionsVersion, so this result is stale and is
            // dropped; loading and error fields stay as that newer request set them.
            if (homeSuggestionsVersion != requestVersion) return@updateState this
            result.fold(
                onSuccess = { suggestions ->
                    copy(
                        isLoadingSuggestions = false,
                        homeSuggestions = suggestions,
                        suggestionsError = null,
                    )
                },
                onFailure = { throwable ->
                    copy(
                        isLoadingSuggestions = false,
                        suggestionsError = throwable.message ?: "home suggestions unavailable",
                    )
                },
            )
        }

        // Failures are reported even when the stale check above discarded the result.
        result.exceptionOrNull()?.let { throwable ->
            reportTripArchitectFailure(
                pipeline = this,
                surface = TripArchitectDiagnosticsSurface.HomeSuggestions,
                throwable = throwable,
                metadata = mapOf(
                    "operation" to "home_suggestions",
                    "includeOsm" to includeOsm.toString(),
                    "hasBbox" to (bbox != null).toString(),
                ),
                diagnosticsDataSource = diagnosticsDataSource,
                diagnosticAtByKey = tripArchitectDiagnosticAtByKey,
            )
        }
    }

    private fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startRoutePreviewRefresh() {
        // Only the latest preview refresh may run, so an older one cannot finish later and
        // overwrite newer state.
        routePreviewJob?.cancel()
        routePreviewJob = launch {
            refreshRoutePreviewIfPossible()
        }
    }

}
