/*
 * Returns the state unchanged except that any error message is cleared.
 */
package com.example.tripforfun

internal val ClearMessageUpdate: suspend TripRecordingUiState.() -> TripRecordingUiState = { copy(errorMessage = null) }
