package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val basketRepository: TripBasketRepository,
    private val planningRepository: TripArchitectPlanningRepository,
    private val executionPersistence: TripArchitectExecutionPersistence,
    private val routePreviewSnapshotPersistence: TripArchitectRoutePreviewSnapshotPersistence,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.restoreActiveSession(
        showLoading: Boolean,
    ) {
        // Loading is shown before the IO work starts, and only when the caller asks for it.
        if (showLoading) {
            updateState { loadingUpdate() }
        }
        // All repository reads for restoring run together on the IO dispatcher before any state
        // update that uses them.
        val restored = withContext(Dispatchers.IO) {
            val session = repository.restoreActiveSession()
            val basketItems = basketRepository.getItemsForSession(session?.sessionId)
            // The fingerprint covers both the request and the basket items, so changing the basket
            // misses the candidate cache. It is null without a session or request, which leaves
            // the cached candidates empty.
            val fingerprint = session?.currentRequest?.let { request ->
                candidateRequestFingerprint(request, basketItems)
            }
            RestoredTripArchitectSession(
                session = session,
                basketItems = basketItems,
                candidateRequestFingerprint = fingerprint,
                cachedCandidates = if (session != null && fingerprint != null) {
                    planningRepository.getCachedCandidatesForRequest(session.sessionId, fingerprint)
                } else {
                    emptyList()
                },
                recentDrafts = repository.recentSessionSummaries()
                    .map(BuilderSessionSummary::toTripArchitectSavedDraftUi),
            )
        }
        val session = restored.session
        val basketItems = restored.basketItems
        val request = session?.currentRequest
        val executionPersistenceState = withContext(Dispatchers.IO) {
            executionPersistence.load()
        }
        // Prefer the persisted route preview; otherwise fall back to the basket's active preview.
        val savedSnapshot = if (session != null && request != null) {
            withContext(Dispatchers.IO) {
                routePreviewSnapshotPersistence.load(session.sessionId)
            } ?: activeRoutePreviewSnapshot(basketItems)
        } else {
            null
        }
        // This holds at most one variant, the restored snapshot, or none.
        val routeVariants = savedSnapshot?.let(::listOf).orEmpty()
        updateState {
            restoredStateUpdate(
                session = session,
                restored = restored,
                basketItems = basketItems,
                request = request,
                savedSnapshot = savedSnapshot,
                executionPersistenceState = executionPersistenceState,
                routeVariants = routeVariants,
            )
        }
        // The preview refresh starts only when there is an active request but neither persistence
        // nor the basket gave a snapshot. The state is read first so a refresh already running is
        // not started twice.
        if (session != null && request != null && savedSnapshot == null) {
            var shouldRefreshRoutePreview = false
            withState {
                shouldRefreshRoutePreview = !isRefreshingRoutePreview
            }
            if (shouldRefreshRoutePreview) {
                startRoutePreviewRefresh()
            }
        }
    }

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.confirmDraft() {
        saveCurrentDraft(TripArchitectMessage.RequestDraftSaved)
    }

}
