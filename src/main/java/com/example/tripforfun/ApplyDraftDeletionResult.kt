package com.example.tripforfun

import kotlin.Result

/**
 * The pair holds whether a draft was actually removed and the refreshed saved-draft list. A false
 * flag is still a success and reports NoActiveDraft rather than an error.
 */
internal fun TripArchitectUiState.applyDraftDeletionResult(result: Result<Pair<Boolean, List<TripArchitectSavedDraftUi>>>): TripArchitectUiState {
    // On success the whole workspace returns to its defaults: drive-walk mode, unlocked, explore
    // variants, and a start at the current location. The execution session is dropped, so
    // nothing from the deleted draft stays behind. On failure only the progress flag and draft
    // error change, and the draft stays loaded.
    return result.fold(
        onSuccess = { (deleted, drafts) ->
            copy(
                selectedMode = PlannerMode.DRIVE_WALK,
                workspaceTab = TripArchitectWorkspaceTab.EXPLORE,
                exploreMode = TripArchitectExploreMode.VARIANTS,
                activeSessionId = null,
                directionAreaInput = "",
                destinationSearchResults = emptyList(),
                destinationSearchError = null,
                isSearchingDestinationPlace = false,
                selectedDestinationPlace = null,
                startLatInput = "",
                destinationLatInput = "",
                startLonInput = "",
                destinationLonInput = "",
                mapPickTarget = TripArchitectMapPickTarget.START,
                mapPickerDraftPoint = null,
                useCurrentLocationAsStart = true,
                savedDrafts = drafts,
                confirmedRequest = null,
                candidatePlans = emptyList(),
                selectedCandidateId = null,
                requestFingerprint = null,
                basketItems = emptyList(),
                selectedMapSuggestionId = null,
                isDeletingDraft = false,
                executionSession = null,
                isUpdatingExecution = false,
                sessionMessage = if (deleted) TripArchitectMessage.DraftDeleted else TripArchitectMessage.NoActiveDraft,
                sessionError = null,
                candidateMessage = null,
                candidateError = null,
            ).withClearedRoutePreviewState()
        },
        onFailure = {
            copy(
                isDeletingDraft = false,
                sessionError = TripArchitectMessage.DraftDeleteFailed,
            )
        },
    )
}
