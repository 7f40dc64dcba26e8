/*
 * Flips whether the intent's content category is selected, leaving every other state field as it
 * was.
 */
package com.example.tripforfun

class ToggleContentCategoryReducer(private val intent: TripArchitectIntent) : ConditionalReducer {
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState {
        val category = (intent as TripArchitectIntent.ToggleContentCategory).category
        // Removes the category if present and adds it otherwise.
        val updatedCategories = if (state.selectedContentCategories.contains(category)) {
            // Toggling A on {A, B} gives {B}, and toggling C gives {A, B, C}.
            state.selectedContentCategories - category
        } else {
            state.selectedContentCategories + category
        }
        return state.copy(
            selectedContentCategories = updatedCategories,
        )
    }
}
