package com.example.tripforfun

import kotlin.Result

/**
 * The pair holds whether a draft was actually removed and the refreshed saved-draft list. A false
 * flag is still a success and reports NoActiveDraft rather than an error.
 */
internal fun TripArchitectUiState.deleteActiveDraft4(result: Result<Pair<Boolean, List<SavedTripSummaryDto>>>): TripArchitectUiState {
    // On success the whole workspace returns to its defaults: drive-walk mode, unlocked, explore
    // variants, and a round trip from the current location. The execution session is dropped, so
    // nothing from the deleted draft stays behind. On failure only the progress flag and draft
    // error change, and the draft stays loaded.
    return result.fold(
        onSuccess = { (deleted, drafts) ->
            copy(
                plannerMode = PlannerMode.DRIVE_WALK,
                isPlannerModeLocked = false,
                workspaceTab = TripArchitectWorkspaceTab.EXPLORE,
                exploreMode = TripArchitectExploreMode.VARIANTS,
                activeSessionId = null,
                stopSearchQuery = "",
                stopSearchResults = emptyList(),
                stopSearchError = null,
                isStopSearchInProgress = false,
                selectedStopSuggestion = null,
                isStopsEditable = true,
                startText = "",
                endText = "",
                nearbyStartText = "",
                nearbyEndText = "",
                mapPickTarget = TripArchitectMapPickTarget.START,
                selectedStartPoint = null,
                selectedEndPoint = null,
                pendingMapPick = null,
                isStartAtCurrentLocation = true,
                isRoundTrip = true,
                startGeocodeQuery = "",
                endGeocodeQuery = "",
                planningOperationId = null,
                planningProgressStage = null,
                planningProgressLabel = null,
                savedDrafts = drafts,
                streamingCandidates = emptyList(),
                confirmedRequest = null,
                candidatePlans = emptyList(),
                selectedCandidateId = null,
                generationStatuses = emptyList(),
                candidateReview = null,
                transportPreview = null,
                basketItems = emptyList(),
                selectedBasketItemId = null,
                basketNotice = null,
                isExecutionReplanPreviewInProgress = false,
                executionReplanPreview = null,
                isDraftActionInProgress = false,
                executionSession = null,
                isExecutionReplanFromCurrentLocationInProgress = false,
                executionReplanAcceptedStopIds = emptySet(),
                executionReplanRemovedStopIds = emptySet(),
                draftStatusMessage = if (deleted) TripArchitectMessage.DraftDeleted else TripArchitectMessage.NoActiveDraft,
                draftErrorMessage = null,
                statusMessage = null,
                errorMessage = null,
            )
        },
        onFailure = {
            copy(
                isDraftActionInProgress = false,
                draftErrorMessage = TripArchitectMessage.DraftDeleteFailed,
            )
        },
    )
}
