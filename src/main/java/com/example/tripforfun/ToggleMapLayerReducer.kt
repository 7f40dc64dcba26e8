/*
 * Flips one map layer's visibility: a layer already in visibleLayers is removed, any other is
 * added, and the rest of the state is copied unchanged.
 */
package com.example.tripforfun

class ToggleMapLayerReducer(private val intent: TripArchitectIntent) : ConditionalReducer {
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState {
        val layer = (intent as TripArchitectIntent.ToggleMapLayer).layer
        return state.copy(
            visibleLayers = if (state.visibleLayers.contains(layer)) {
                state.visibleLayers - layer
            } else {
                state.visibleLayers + layer
            },
        )
    }
}
