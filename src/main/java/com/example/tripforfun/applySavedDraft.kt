/*
 * Builds the state for an opened saved draft: the session's id and title plus the draft's basket,
 * request, fingerprint and candidate plans, with the workspace open at the middle sheet and the
 * save flag and errors cleared.
 */
package com.example.tripforfun

internal fun applySavedDraft(
    uiState: TripArchitectUiState,
    session: BuilderSession,
    savedDraft: ConfirmedTripArchitectDraft,
    successMessage: TripArchitectMessage
): TripArchitectUiState {
    // The session's selected candidate is kept only if a draft plan has that id, else the first
    // plan's id is used, or null when there are none; three plans yield a cache message counting
    // 3, and no plans yield no message.
    return uiState.copy(
        activeSessionId = session.sessionId,
        activeSessionTitle = session.title,
        isWorkspaceOpen = true,
        bottomSheetState = TripArchitectBottomSheetState.MIDDLE,
        selectedMapSuggestionId = null,
        basketItems = savedDraft.basketItems,
        confirmedRequest = savedDraft.request,
        requestFingerprint = savedDraft.requestFingerprint,
        isSavingDraft = false,
        candidatePlans = savedDraft.candidatePlans,
        selectedCandidateId = session
            .selectedCandidateId
            ?.takeIf { selectedCandidateId ->
                savedDraft.candidatePlans.any { candidate -> candidate.candidateId == selectedCandidateId }
            }
            ?: savedDraft.candidatePlans.firstOrNull()?.candidateId,
        candidateMessage = savedDraft.candidatePlans
            .takeIf { it.isNotEmpty() }
            ?.let { TripArchitectMessage.LocalCandidateCacheFoundWithCount(it.size) },
        candidateError = null,
        sessionMessage = successMessage,
        sessionError = null
    )
}
