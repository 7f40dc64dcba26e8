package com.example.tripforfun

import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.rerollRoutePreviewVariants() {
        var waypoints: List<RoutePlanItem> = emptyList()
        var request: PlannerRequest? = null
        // Waypoints and request are copied out of one state snapshot, so the key is built from a
        // consistent pair.
        withState {
            waypoints = routeWaypoints()
            request = buildRequest()
        }
        // A route preview needs at least two waypoints; with fewer, stale variants are cleared.
        if (waypoints.size >= 2) {
            val baseKey = routePreviewBaseRequestKey(
                waypoints = waypoints,
                request = requireNotNull(request),
            )
            // The new base key is stored before the refresh starts.
            updateState { updateRouteRequestKey(baseKey) }
            startRoutePreviewRefresh()
        } else {
            updateState { clearRoutePreviewVariants() }
        }
    }
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.addHomeSuggestionToPlan(
        suggestionId: String,
    ) {
        // Home suggestions prefer a zone parent.
        addSuggestionToPlan(
            suggestionId = suggestionId,
            findSuggestion = { homeSuggestions.firstOrNull { it.suggestionId == suggestionId } },
            missingDataMessage = TripArchitectMessage.SuggestionNeedsZoneOrProviderData,
            preferZoneParent = true,
        )
    }
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.addRouteCorridorPoiToPlan(
        suggestionId: String,
    ) {
        // Corridor points of interest do not prefer a zone parent.
        addSuggestionToPlan(
            suggestionId = suggestionId,
            findSuggestion = { routeCorridorPoiSuggestions.firstOrNull { it.suggestionId == suggestionId } },
            missingDataMessage = TripArchitectMessage.PoiNeedsCorridorData,
            preferZoneParent = false,
        )
    }
}
