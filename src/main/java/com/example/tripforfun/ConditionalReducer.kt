package com.example.tripforfun

/**
 * One intent's state change, built with the intent it handles.
 */
fun interface ConditionalReducer {
    suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState
}
