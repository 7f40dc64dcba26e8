/*
 * Copies the state with the builder saving flag set, so saveToBuilderFlags reports saving as not
 * allowed.
 */
package com.example.tripforfun

fun FeedTripDetailUiState.saveToBuilderStartedState(): FeedTripDetailUiState {
    return copy(
        isSavingToBuilder = true,
    )
}
