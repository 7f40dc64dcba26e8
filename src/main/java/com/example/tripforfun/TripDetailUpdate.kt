package com.example.tripforfun

/** One step of the local trip map's state: the next state from the current one. */
internal interface TripDetailUpdate {
    suspend operator fun invoke(s: TripDetailUiState): TripDetailUiState
}
