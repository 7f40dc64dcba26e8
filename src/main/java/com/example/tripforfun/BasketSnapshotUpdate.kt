/*
 * Loads a basket snapshot into UI state and clears the candidate plans and selection.
 */
package com.example.tripforfun

/**
 * The fingerprint is recomputed from the new items only when a confirmed request exists; otherwise
 * it becomes null.
 */
internal fun TripArchitectUiState.withBasketSnapshot(snapshot: BuilderBasketSnapshot): TripArchitectUiState =
    copy(
        activeSessionId = snapshot.session.sessionId,
        activeSessionTitle = snapshot.session.title,
        basketItems = snapshot.items,
        requestFingerprint = confirmedRequest?.let { request ->
            request.candidateRequestFingerprint(snapshot.items)
        },
        candidatePlans = emptyList(),
        selectedCandidateId = null,
    )
