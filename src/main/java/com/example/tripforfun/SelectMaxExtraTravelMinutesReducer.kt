/*
 * Copies the state with the intent's max extra travel index clamped to 0..3, so 7 becomes 3 and -1
 * becomes 0.
 */
package com.example.tripforfun

class SelectMaxExtraTravelMinutesReducer(private val intent: TripArchitectIntent) :
    ConditionalReducer {
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState =
        state.copy(
            maxExtraTravelMinutesIndex = (intent as TripArchitectIntent.SelectMaxExtraTravelMinutes).index.coerceIn(0, 3),
        )
}
