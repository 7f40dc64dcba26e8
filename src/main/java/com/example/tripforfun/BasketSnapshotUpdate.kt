package com.example.tripforfun

internal fun TripArchitectUiState.withBasketSnapshot(snapshot: BuilderBasketSnapshot): TripArchitectUiState =
    copy(
        activeSessionId = snapshot.session.sessionId,
        sessionTitle = snapshot.session.title,
        basketItems = snapshot.items,
        confirmedRequestFingerprint = confirmedRequest?.let { request ->
            candidateRequestFingerprint(request, snapshot.items)
        },
        candidateSuggestions = emptyList(),
        selectedCandidateId = null,
    )
