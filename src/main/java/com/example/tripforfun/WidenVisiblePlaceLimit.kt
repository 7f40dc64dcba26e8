package com.example.tripforfun

// Shows one more page of 18 places, never more than one page past the loaded places.
internal fun widenVisiblePlaceLimit(state: SharedFeedUiState): SharedFeedUiState =
    state.copy(visiblePlaceLimit = (state.visiblePlaceLimit + 18).coerceAtMost(state.places.size + 18))
