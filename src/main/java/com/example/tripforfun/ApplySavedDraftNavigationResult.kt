package com.example.tripforfun

/**
 * State update applied once a saved draft navigation has been started:
 * on success the session, plans and route are restored, otherwise the start failure is reported.
 */
internal fun applySavedDraftNavigationResult(result: Result<StartedSavedDraftNavigation>): (TripArchitectUiState) -> TripArchitectUiState = { updateState -> result.fold(onSuccess = { started ->
    val restoredState = started.request?.let { request ->
        updateState.fromRequest(request).copy(confirmedRequest = request)
    } ?: updateState
    restoredState.copy(
        isRestoringSession = false,
        workspaceTab = TripArchitectWorkspaceTab.PLAN,
        bottomSheetState = TripArchitectBottomSheetState.MIDDLE,
        confirmedRequest = started.request,
        activeSessionId = started.session.sessionId,
        activeSessionTitle = started.session.title,
        savedDrafts = started.savedDrafts,
        basketItems = started.basketItems,
        requestFingerprint = started.requestFingerprint,
        candidatePlans = started.candidatePlans,
        selectedCandidateId = started.selectedCandidateId,
        routePreviewPoints = started.routeVariant?.points ?: emptyList(),
        routePreviewDistanceMeters = started.routeVariant?.distanceMeters,
        routePreviewDurationSeconds = started.routeVariant?.durationSeconds,
        routePreviewVariants = started.routeVariant?.let { listOf(it) }.orEmpty(),
        selectedRoutePreviewVariantId = started.routeVariant?.variantId,
        confirmedRoutePreviewVariantId = started.routeVariant?.variantId,
        isUpdatingExecution = false,
        executionSession = started.executionSession,
        sessionMessage = TripArchitectMessage.TripStarted,
        sessionError = null,
        candidateMessage = TripArchitectMessage.TripGuideStarted,
        candidateError = null,
    )
}, onFailure = {
    updateState.copy(
        isUpdatingExecution = false,
        sessionMessage = null,
        sessionError = TripArchitectMessage.SavedPlanStartFailed,
        candidateMessage = null,
        candidateError = TripArchitectMessage.SavedPlanStartFailed,
    )
}) }
