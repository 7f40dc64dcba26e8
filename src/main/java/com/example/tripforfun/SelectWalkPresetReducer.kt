/*
 * Stores a walk preset index clamped to 0..2 and sets the matching max walk minutes text.
 */
package com.example.tripforfun

class SelectWalkPresetReducer(private val intent: TripArchitectIntent) : ConditionalReducer {
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState {
        val index = (intent as TripArchitectIntent.SelectWalkPreset).index.coerceIn(0, 2)
        return state.copy(
            walkPresetIndex = index,
            maxWalkMinutesInput = when (index) {
                // Input 5 clamps to 2 and so gives 45.
                0 -> "15"
                1 -> "20"
                else -> "45"
            },
        )
    }
}
