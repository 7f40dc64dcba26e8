package com.example.tripforfun

// Applies the persisted basket items; the session id and title fall back to the current ones.
private fun TripArchitectUiState.copy(
    snapshot: BuilderBasketSnapshot?,
    persistedItems: List<TripBasketItem>,
): TripArchitectUiState {
    // The fingerprint follows the persisted items, and is null without a confirmed request. Unlike
    // the local change, this leaves execution messages unchanged.
    val confirmed = confirmedRequest
    return copy(
        activeSessionId = snapshot?.session?.sessionId
            ?: activeSessionId,
        activeSessionTitle = snapshot?.session?.title
            ?: activeSessionTitle,
        basketItems = persistedItems,
        basketLastAppliedFingerprint = confirmed?.let { request ->
            candidateRequestFingerprint(request, persistedItems)
        },
        basketExcludedItemIds = emptyList(),
        basketLastPlannerExecutionHint = null,
        message = TripArchitectMessage.SourceUsageModeSaved,
        errorMessage = null,
    )
}
