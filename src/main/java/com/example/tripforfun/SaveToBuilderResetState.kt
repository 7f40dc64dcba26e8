/*
 * Copies the state with the builder saving flag cleared, undoing saveToBuilderStartedState.
 */
package com.example.tripforfun

fun FeedTripDetailUiState.saveToBuilderResetState(): FeedTripDetailUiState {
    return copy(
        isSavingToBuilder = false,
    )
}
