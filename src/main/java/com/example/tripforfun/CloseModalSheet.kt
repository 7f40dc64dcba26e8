/*
 * Clears the active modal sheet on a copy; nothing else changes.
 */
package com.example.tripforfun

internal suspend fun closeModalSheet(state: TripArchitectUiState): TripArchitectUiState =
    state.copy(activeModalSheet = null)
