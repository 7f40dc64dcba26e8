package com.example.tripforfun

// Shows one more page of 10 trips, never more than one page past the loaded trips.
internal fun widenVisibleTripLimit(state: SharedFeedUiState): SharedFeedUiState =
    state.copy(visibleTripLimit = (state.visibleTripLimit + 10).coerceAtMost(state.trips.size + 10))
