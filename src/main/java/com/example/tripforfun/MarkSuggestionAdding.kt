/*
 * Records the suggestion as being added, and finishSuggestionAdd removes the id afterwards.
 */
package com.example.tripforfun

internal fun markSuggestionAdding(
    current: TripArchitectUiState,
    suggestionId: String,
): TripArchitectUiState {
    return current.copy(
        addingSuggestionIds = current.addingSuggestionIds + suggestionId,
    )
}
