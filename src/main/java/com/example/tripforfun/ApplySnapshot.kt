package com.example.tripforfun

// Applies the persisted basket items; the session id and title fall back to the current ones.
internal fun TripArchitectUiState.applySnapshot(
    snapshot: BuilderBasketSnapshot?,
    persistedItems: List<TripBasketItem>,
): TripArchitectUiState {
    // The fingerprint follows the persisted items, and is null without a confirmed request. Unlike
    // the local change, this leaves candidate messages unchanged.
    val confirmed = confirmedRequest
    return copy(
        activeSessionId = snapshot?.session?.sessionId
            ?: activeSessionId,
        activeSessionTitle = snapshot?.session?.title
            ?: activeSessionTitle,
        basketItems = persistedItems,
        requestFingerprint = confirmed?.let { request ->
            request.candidateRequestFingerprint(persistedItems)
        },
        sessionMessage = TripArchitectMessage.SourceUsageModeSaved,
        sessionError = null,
    )
}
