package com.example.tripforfun

/**
 * State update applied once a saved draft navigation has been started:
 * on success the session, plans and route are restored, otherwise the start failure is reported.
 */
internal fun navigateSavedDraft4(result: Result<StartedSavedDraftNavigation>): (TripArchitectUiState) -> TripArchitectUiState = { updateState -> result.fold(onSuccess = { started ->
    val restoredState = started.request?.let { request ->
        updateState.fromRequest(request).copy(request = request)
    } ?: updateState
    restoredState.copy(
        isInitializing = true,
        activeWorkspaceTab = TripArchitectWorkspaceTab.PLAN,
        activeSheetState = TripArchitectBottomSheetState.MIDDLE,
        request = started.request,
        activeSessionId = started.session.sessionId,
        activeSessionTitle = started.session.title,
        savedDrafts = started.savedDrafts,
        basketItems = started.basketItems,
        activeRequestFingerprint = started.requestFingerprint,
        candidatePlans = started.candidatePlans,
        selectedCandidateId = started.selectedCandidateId,
        routePreviewPoints = started.routeVariant?.points ?: emptyList(),
        routePreviewDistanceMeters = started.routeVariant?.distanceMeters,
        routePreviewDurationSeconds = started.routeVariant?.durationSeconds,
        routeVariants = started.routeVariant?.let { listOf(it) }.orEmpty(),
        selectedRouteVariantId = started.routeVariant?.variantId,
        routeVariantId = started.routeVariant?.variantId,
        isStartingSavedDraft = false,
        executionSession = started.executionSession,
        isLoadingOverlayVisible = false,
        message = TripArchitectMessage.TripStarted,
        error = null,
        toastMessage = TripArchitectMessage.TripGuideStarted,
        toastError = null,
    )
}, onFailure = {
    updateState.copy(
        isStartingSavedDraft = false,
        isLoadingOverlayVisible = false,
        message = null,
        error = TripArchitectMessage.SavedPlanStartFailed,
        toastMessage = null,
        toastError = TripArchitectMessage.SavedPlanStartFailed,
    )
}) }
