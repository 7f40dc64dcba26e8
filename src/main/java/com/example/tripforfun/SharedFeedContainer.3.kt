package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val feedRepository: SharedFeedRepository,
    private val savedPlaceRepository: SavedPlaceRepository,
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    companion object {
        private const val REMOTE_REFRESH_TTL_MS = 60_000L
    }

    private var allTrips: List<RemoteTripSummary> = emptyList()
    private var allPlaces: List<PublicPlaceFeedItem> = emptyList()
    private var lastRemoteRefreshAtMillis: Long = 0L

    // Loads remote trips and places, keeps the results and publishes new render lists.
    // Without a spinner, a refresh within the TTL reuses the cached trips.
    private suspend fun refresh(
        pipeline: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>,
        showSpinner: Boolean,
    ) {
        // While a match load is in progress, refresh returns without touching state, so no loading
        // flags are set or cleared.
        var shouldSkip = false
        pipeline.withState {
            shouldSkip = isMatchLoading
        }
        if (shouldSkip) return

        val now = System.currentTimeMillis()
        val withinTtl = now - lastRemoteRefreshAtMillis < REMOTE_REFRESH_TTL_MS
        // Only trips decide the cache hit; places are not checked. For example, with the last
        // refresh at 100_000 ms, a call at 159_999 reuses the cache and one at 160_000 reloads.
        // The starting value of 0 puts the first call outside the window.
        if (!showSpinner && allTrips.isNotEmpty() && withinTtl) {
            pipeline.updateState {
                copy(
                    isLoading = false,
                    isRefreshing = false,
                    loadErrorMessage = null,
                )
            }
            return
        }

        pipeline.updateState {
            if (showSpinner) {
                copy(isLoading = true, isRefreshing = false, loadErrorMessage = null)
            } else {
                copy(isRefreshing = true, loadErrorMessage = null)
            }
        }

        // Scope and sort are read after the loading flags are set, so the load uses the current
        // filters.
        val currentState = pipeline.snapshot() ?: SharedFeedUiState()
        val scope = currentState.audienceScope
        val tripSort = currentState.selectedTripSort
        val tripsResult = withContext(Dispatchers.IO) {
            feedRepository.getRemoteFeedSummaries(scope, tripSort)
        }
        val placesResult = withContext(Dispatchers.IO) {
            feedRepository.getRemotePlaces()
        }
        val tripsError = tripsResult.exceptionOrNull()
        val placesError = placesResult.exceptionOrNull()
        if (tripsError != null) {
            reportFeedFailure(pipeline, FeedDiagnosticsSurface.TripsList, tripsError)
        }
        if (placesError != null) {
            reportFeedFailure(pipeline, FeedDiagnosticsSurface.PlacesList, placesError)
        }

        // A failed load keeps the previous list rather than clearing it.
        if (tripsResult.isSuccess) {
            allTrips = tripsResult.getOrThrow()
        }

        if (placesResult.isSuccess) {
            val places = placesResult.getOrThrow()
            allPlaces = withContext(Dispatchers.Default) {
                places.map { item ->
                    val place = item.place
                    item.copy(
                        normalizedPlaceName = normalizeSearchText(place.name),
                        normalizedAddress = normalizeSearchText(place.address),
                        normalizedCity = normalizeSearchText(place.city),
                        normalizedCountry = normalizeSearchText(place.country),
                        normalizedDescription = normalizeSearchText(place.description),
                        categoryLabels = place.categoryIds.mapNotNull { id ->
                            PlaceCategoryLibrary.byId(id)?.label
                        },
                    )
                }
            }
        }
        // Either success restarts the TTL window. If trips failed but earlier trips are cached, a
        // non-spinner refresh within the window will not retry them.
        if (tripsResult.isSuccess || placesResult.isSuccess) {
            lastRemoteRefreshAtMillis = now
        }

        val savedPlaceIds = withContext(Dispatchers.IO) {
            savedPlaceRepository.getSavedPlaceIds()
        }
        // State is read again because it may have changed during the loads.
        val latest = pipeline.snapshot() ?: SharedFeedUiState()
        val renderLists = deriveRenderLists(latest)

        pipeline.updateState {
            val fallbackTripError =
                "We couldn't refresh trips yet. Check your connection and try again."
            val fallbackPlaceError =
                "We couldn't refresh places yet. Check your connection and try again."
            // A null or blank exception message falls back to the fixed text.
            val tripError = tripsResult.exceptionOrNull()?.message?.ifBlank { fallbackTripError }
                ?: fallbackTripError
            val placeError = placesResult.exceptionOrNull()?.message?.ifBlank { fallbackPlaceError }
                ?: fallbackPlaceError
            val noTrips = renderLists.filteredTripRows.isEmpty()
            val noPlaces = renderLists.filteredPublicPlaceRows.isEmpty()
            // An error shows only when that list is empty after the load, and the trips error wins
            // over the places error. The completed trip count keeps its old value when trips fail.
            copy(
                isLoading = false,
                isRefreshing = false,
                loadErrorMessage = when {
                    noTrips && noPlaces && tripsResult.isFailure && placesResult.isFailure -> tripError
                    noTrips && tripsResult.isFailure -> tripError
                    noPlaces && placesResult.isFailure -> placeError
                    else -> null
                },
                completedTripCount = tripsResult.getOrNull()?.size ?: completedTripCount,
                countryPinRows = renderLists.countryPinRows,
                placePinRows = renderLists.placePinRows,
                filteredTripRows = renderLists.filteredTripRows,
                filteredPublicPlaceRows = renderLists.filteredPublicPlaceRows,
                savedPublicPlaceRows = renderLists.savedPublicPlaceRows,
                savedPlaceIds = savedPlaceIds,
            )
        }
    }

}
