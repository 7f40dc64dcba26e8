/*
 * Copies the state with the section from a SelectCriteriaSection intent, unclamped, and leaves the
 * route preview error unchanged.
 */
package com.example.tripforfun

internal class TripArchitectSelectCriteriaSectionUpdate(private val intent: TripArchitectIntent) : suspend (TripArchitectUiState) -> TripArchitectUiState {
    override suspend fun invoke(state: TripArchitectUiState): TripArchitectUiState = with(state) {
        copy(
            activeCriteriaSection = (intent as TripArchitectIntent.SelectCriteriaSection).section,
        )
    }
}
