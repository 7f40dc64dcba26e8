package com.example.tripforfun

// Applies the locally changed basket items and clears derived candidate data and messages.
internal fun TripArchitectUiState.setBasketItems(
    nextItems: List<TripBasketItem>,
): TripArchitectUiState {
    // The fingerprint is recomputed for the new items. It stays null while no request is
    // confirmed.
    val confirmed = confirmedRequest
    return copy(
        basketItems = nextItems,
        requestFingerprint = confirmed?.let { request ->
            request.candidateRequestFingerprint(nextItems)
        },
        sessionMessage = TripArchitectMessage.SourceUsageModeChanged,
        sessionError = null,
        candidateMessage = null,
        candidateError = null,
    )
}
