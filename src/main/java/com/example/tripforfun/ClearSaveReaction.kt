/*
 * Returns a reducer that clears isReactingSave and leaves every other field unchanged.
 */
package com.example.tripforfun

fun clearSaveReaction(): suspend (FeedTripDetailUiState) -> FeedTripDetailUiState =
    { state ->
        state.copy(
            isReactingSave = false
        )
    }
