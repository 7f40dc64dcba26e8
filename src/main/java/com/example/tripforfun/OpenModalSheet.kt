/*
 * Stores the OpenModalSheet intent's sheet as the active modal sheet.
 */
package com.example.tripforfun

/**
 * Any other intent type throws ClassCastException at the cast.
 */
internal suspend fun openModalSheet(intent: TripArchitectIntent, state: TripArchitectUiState): TripArchitectUiState =
    state.copy(activeModalSheet = (intent as TripArchitectIntent.OpenModalSheet).sheet)
