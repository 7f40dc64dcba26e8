package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val planningRepository: TripArchitectPlanningRepository = TripArchitectPlanningRepository(),
    private val basketRepository: TripBasketRepository = TripBasketRepository()
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    /**
     * Candidates are generated only when the draft is validated and saved, and then the plan tab
     * is opened after they succeed.
     */
    suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startPlanning() {
        if (
            saveCurrentDraft(
                successMessage = TripArchitectMessage.PlanPreparedLocally
            ) != null
        ) {
            generateLocalCandidates(openPlanTabAfterSuccess = true)
        }
    }

    /**
     * Returns null if anchor resolution fails, the selection is invalid, or saving throws.
     * Otherwise returns the saved draft with any cached candidates for its fingerprint.
     */
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.saveCurrentDraft(
        successMessage: TripArchitectMessage
    ): ConfirmedTripArchitectDraft? {
        resolveDestinationPlaceForPlanning()
        if (!resolveCurrentAnchorsForPlanning()) {
            return null
        }

        var requestToSave: PlannerRequest? = null
        var sessionIdToSave: String? = null
        var hasRequiredSelections = false
        var failureMessage: TripArchitectMessage = TripArchitectMessage.CheckPlanningCriteria
        // Validates the current selection and captures what is needed to save it.
        withState {
            val request = selectedPlannerRequest()
            val requestIssue = request.validate()
            if (requestIssue != null) {
                failureMessage = requestIssue
            } else {
                hasRequiredSelections = true
                requestToSave = request
                sessionIdToSave = session?.sessionId
            }
        }
        if (!hasRequiredSelections) {
            updateState {
                copy(
                    uiMessage = failureMessage.noAction(),
                    isSaving = false,
                    requiredActionNumber = 1
                )
            }
            return null
        }
        // isSaving is set before the IO work, and the loading and route-generation flags are
        // cleared so only the saving state shows.
        updateState {
            copy(
                isSaving = true,
                isLoading = false,
                isGeneratingRoutes = false,
                requiredActionNumber = 2,
                selectedTabIndex = TripArchitectTabs.BUILD,
                uiMessage = loadingMessage(TripArchitectMessage.SavingPlanningCriteria)
            )
        }

        val request = requireNotNull(requestToSave)
        val sessionId = sessionIdToSave
        // runCatching turns any exception from the repositories into a failed result instead of
        // letting it escape.
        val draftResult = withContext(Dispatchers.IO) {
            runCatching {
                val savedSession = repository.saveRequestDraft(
                    sessionId = sessionId,
                    request = request
                )
                val basketItems = basketRepository.getItemsForSession(savedSession.sessionId)
                // A request stored on the session takes precedence over the locally normalized
                // one.
                val effectiveRequest = savedSession.currentRequest ?: request.normalized()
                val requestFingerprint = candidateRequestFingerprint(
                    request = effectiveRequest,
                    basketItems = basketItems
                )
                ConfirmedTripArchitectDraft(
                    session = savedSession,
                    effectiveRequest = effectiveRequest,
                    basketItems = basketItems,
                    requestFingerprint = requestFingerprint,
                    cachedBundle = planningRepository.getCachedCandidatesForRequest(
                        savedSession.sessionId,
                        requestFingerprint
                    )
                )
            }
        }
        if (draftResult.isFailure) {
            updateState {
                copy(
                    isSaving = false,
                    requiredActionNumber = 2,
                    uiMessage = TripArchitectMessage.ChangeSelectionAndTryAgain
                        .noActionForSelection()
                )
            }
            return null
        }
        // This cannot throw, because a failed result has already returned.
        val savedDraft = draftResult.getOrThrow()
        updateState {
            // The fingerprint is recomputed from the current state rather than from the saved
            // draft. If the selection or basket changed during the save, the cached bundle is
            // ignored and the candidates are cleared.
            val request = selectedPlannerRequest()
            val requestFingerprint = candidateRequestFingerprint(
                request = request,
                basketItems = basketItems
            )
            copy(
                isSaving = false,
                plannerRequest = request,
                plannerRequestFingerprint = requestFingerprint,
                candidatePlaces = if (savedDraft.cachedBundle.requestFingerprint == requestFingerprint) {
                    savedDraft.cachedBundle.toUi(session = savedDraft.session)
                } else {
                    emptyList()
                },
                currentRouteOptions = emptyList(),
                plannerSummary = null,
                readiness = PlannerReadiness(
                    hasDestination = destinationPlace != null,
                    hasConfiguredStops = savedDraft.session.days.any { it.slots.isNotEmpty() },
                    hasAppSelectedCandidates = false,
                    hasRoutePreview = false
                ),
                routeLoadingId = null,
                errorMessage = null,
                lastPlannerWarning = null,
                missingDemandMessages = emptyList(),
                isLoading = false,
                isGeneratingRoutes = false,
                routeReadiness = RouteReadiness.Ready,
                requiredActionNumber = null,
                uiMessage = successMessage
                    .withDestinationWarning(destinationIsEstimated)
            )
        }
        // The refresh starts only after route options and the summary have been reset above.
        startRoutePreviewRefresh()
        return savedDraft
    }

}
