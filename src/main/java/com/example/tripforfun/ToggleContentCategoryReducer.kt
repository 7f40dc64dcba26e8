package com.example.tripforfun

class ToggleContentCategoryReducer(private val intent: TripArchitectIntent) : ConditionalReducer {
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState {
        val category = (intent as TripArchitectIntent.ToggleContentCategory).category
        // Removes the category if present and adds it otherwise. This clears waypoint reasons but
        // keeps the AI error and anchor indices.
        val updatedCategories = if (state.selectedContentCategories.contains(category)) {
            state.selectedContentCategories - category
        } else {
            state.selectedContentCategories + category
        }
        return state.copy(
            selectedContentCategories = updatedCategories,
        )
    }
}
