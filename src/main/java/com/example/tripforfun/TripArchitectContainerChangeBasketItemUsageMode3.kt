package com.example.tripforfun

// Applies the locally changed basket items and clears derived candidate data and messages.
private fun TripArchitectUiState.copy(
    nextItems: List<TripBasketItem>,
): TripArchitectUiState {
    // The fingerprint is recomputed for the new items. It stays null while no request is
    // confirmed.
    val confirmed = confirmedRequest
    return copy(
        basketItems = nextItems,
        basketLastAppliedFingerprint = confirmed?.let { request ->
            candidateRequestFingerprint(request, nextItems)
        },
        basketExcludedItemIds = emptyList(),
        basketLastPlannerExecutionHint = null,
        message = TripArchitectMessage.SourceUsageModeChanged,
        errorMessage = null,
        executionMessage = null,
        executionErrorMessage = null,
    )
}
