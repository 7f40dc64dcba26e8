package com.example.tripforfun

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    private var homeSuggestionsJob: Job? = null
    private var homeSuggestionsRequestVersion: Long = 0

    // Reads the current centre and bounds, resets the AI results, then refreshes the home suggestions.
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.searchCurrentZone() {
        // Copied out of withState so they can be used after the state lock is released.
        var currentCenter: LatLng? = null
        var currentBounds: ZoneBounds? = null
        var currentRadius = 0

        withState {
            currentCenter = center
            // A preview place's bounds take priority over the zone bounds when both are set.
            currentBounds = previewPlaceBounds ?: zoneBounds
            currentRadius = aiRadiusKm
        }

        updateState {
            copy(
                isLoadingAi = true,
                aiError = null,
                homeSuggestions = emptyList(),
                homeSuggestionsSource = "NONE",
                aiAddedPlaces = emptyList()
            )
        }

        // With neither a centre nor bounds there is nothing to search around, so no refresh is
        // started.
        if (currentCenter != null || currentBounds != null) {
            startHomeSuggestionsRefresh(includeOsm = true)
        }
    }

    // Cancels any earlier refresh and launches a new one tagged with a fresh request version.
    private fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startHomeSuggestionsRefresh(
        includeOsm: Boolean
    ) {
        // Cancelling first means that, from here, at most one refresh job is running at a time.
        homeSuggestionsJob?.cancel()
        // Each launch gets a strictly increasing version, e.g. 3 after two earlier requests.
        homeSuggestionsRequestVersion += 1
        val requestVersion = homeSuggestionsRequestVersion

        homeSuggestionsJob = launch {
            refreshHomeSuggestions(this@startHomeSuggestionsRefresh, includeOsm, requestVersion)
        }
    }

}
