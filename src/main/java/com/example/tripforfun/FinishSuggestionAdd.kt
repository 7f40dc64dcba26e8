/*
 * Folds the result of adding a suggestion into UI state, and both outcomes drop the suggestion id
 * from addingSuggestionIds. On success, the snapshot's session and items replace the current ones,
 * and candidate plans are cleared when a route recalculation is requested. On failure, only a
 * session error is set.
 */
package com.example.tripforfun

internal fun finishSuggestionAdd(
    current: TripArchitectUiState,
    result: Result<BuilderBasketSnapshot>,
    recalculateRouteAfterAdd: Boolean,
    suggestionId: String,
    suggestion: TripArchitectSuggestion,
): TripArchitectUiState = result.fold(
    onSuccess = { snapshot ->
        current.copy(
            addingSuggestionIds = current.addingSuggestionIds - suggestionId,
            activeSessionId = snapshot.session.sessionId,
            activeSessionTitle = snapshot.session.title,
            basketItems = snapshot.items,
            requestFingerprint = if (current.confirmedRequest != null) {
                // The fingerprint is recomputed from the new items so that it matches the updated
                // basket. Without a confirmed request it is null.
                current.confirmedRequest.candidateRequestFingerprint(snapshot.items)
            } else {
                null
            },
            candidatePlans = if (recalculateRouteAfterAdd) emptyList() else current.candidatePlans,
            selectedCandidateId = if (recalculateRouteAfterAdd) null else current.selectedCandidateId,
            sessionMessage = TripArchitectMessage.SuggestionAddedToPlan(suggestion.title),
            sessionError = null,
            candidateMessage = null,
            candidateError = null,
        )
    },
    onFailure = {
        current.copy(
            addingSuggestionIds = current.addingSuggestionIds - suggestionId,
            sessionError = TripArchitectMessage.SuggestionAddFailed,
        )
    },
)
