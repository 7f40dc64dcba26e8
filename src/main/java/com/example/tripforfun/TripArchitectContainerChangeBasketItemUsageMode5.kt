package com.example.tripforfun

// Restores the previous basket items after saving the usage mode failed.
private fun TripArchitectUiState.copy(
    previousItems: List<TripBasketItem>,
): TripArchitectUiState {
    // Exclusions, planner hint and message are kept. Only items, fingerprint and error change.
    val confirmed = confirmedRequest
    return copy(
        basketItems = previousItems,
        basketLastAppliedFingerprint = confirmed?.let { request ->
            candidateRequestFingerprint(request, previousItems)
        },
        errorMessage = TripArchitectMessage.SourceUsageModeSaveFailed,
    )
}
