package com.example.tripforfun

// Restores the previous basket items after saving the usage mode failed.
internal fun TripArchitectUiState.restorePreviousItems(
    previousItems: List<TripBasketItem>,
): TripArchitectUiState {
    // The message is kept. Only items, fingerprint and error change.
    val confirmed = confirmedRequest
    return copy(
        basketItems = previousItems,
        requestFingerprint = confirmed?.let { request ->
            request.candidateRequestFingerprint(previousItems)
        },
        sessionError = TripArchitectMessage.SourceUsageModeSaveFailed,
    )
}
