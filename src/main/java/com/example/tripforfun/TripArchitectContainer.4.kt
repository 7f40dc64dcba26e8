package com.example.tripforfun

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
    private var candidateGenerationJob: Job? = null
    private var candidateGenerationVersion: Long = 0
    private val tripArchitectDiagnosticAtByKey: MutableMap<String, Long> = mutableMapOf()

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.searchDestinationPlace(): Boolean {
        var query = ""
        withState { query = uiState.inputs.destinationSearchQuery.trim() }
        // Queries under two trimmed characters clear results without calling the repository;
        // resolveDestinationPlaceForPlanning uses the same threshold.
        if (query.length < 2) {
            updateState { clearDestinationResults() }
            return false
        }
        updateState { markDestinationSearching() }
        val destinationResult =
            withContext(Dispatchers.IO) { runCatching { discoveryRepository.searchDestinationPlaces(query) } }

        var applied: TripArchitectDestinationPlace? = null
        updateState {
            // The second pair element is the place applied from these results, if any; it is read
            // outside the reducer.
            applySearchResults(destinationResult, query).also { applied = it.second }.first
        }
        destinationResult.onFailure { error ->
            reportTripArchitectFailure(
                this,
                TripArchitectDiagnosticsSurface.DestinationSearch,
                error,
                mapOf("operation" to "destination_search", "queryLength" to query.length.toString()),
                diagnosticsDataSource,
                tripArchitectDiagnosticAtByKey,
            )
        }
        if (applied != null) {
            startHomeSuggestionsRefresh(includeOsm = true)
            startRoutePreviewRefresh()
            return true
        }
        return false
    }

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.selectDestinationPlace(placeId: String) {
        var place: TripArchitectDestinationPlace? = null
        withState {
            // Falls back to the current selection, so its id still matches when it is absent from
            // the results.
            place =
                value.destinationSearchResults.firstOrNull { it.id == placeId }
                    ?: value.selectedDestinationPlace?.takeIf { it.id == placeId }
        }
        val selected = place ?: return
        updateState { applySelectedPlace(selected) }
        startHomeSuggestionsRefresh(includeOsm = true)
        startRoutePreviewRefresh()
    }

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.resolveDestinationPlaceForPlanning() {
        var shouldResolve = false
        withState {
            shouldResolve =
                value.selectedDestinationPlace == null &&
                    uiState.inputs.destinationSearchQuery.trim().length >= 2
        }
        if (!shouldResolve) return
        searchDestinationPlace()
    }

    private fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.generateLocalCandidates(
        openPlanTabAfterSuccess: Boolean = false,
    ) {
        // Each call takes a fresh version and cancels the previous job, so only the newest
        // generation job is tracked; the version goes to the run so it can be told apart from
        // earlier ones.
        val generationVersion = ++candidateGenerationVersion
        candidateGenerationJob?.cancel()
        candidateGenerationJob =
            launch {
                generateLocalCandidatesInternal(openPlanTabAfterSuccess, generationVersion)
            }
    }

}
