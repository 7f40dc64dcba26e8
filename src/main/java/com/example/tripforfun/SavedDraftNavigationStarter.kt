/*
 * Reopens a saved draft session and starts execution on a route from it, returning the data the
 * caller needs to show the result. The mutable session-id holder is only read here. It decides
 * whether a different active draft is saved and cleared before the switch. The steps run in a
 * fixed order: activate the session, load the basket and route preview, look up cached candidates
 * by fingerprint, pick a candidate, resolve a start location, then start and persist the
 * execution.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Switches to a saved draft and starts navigation on its route. Every failure comes back as
 * a failed Result rather than being thrown.
 */
internal class SavedDraftNavigationStarter(
    private val currentSessionId: Ref.ObjectRef<String?>,
    private val sessionId: String,
    private val container: TripArchitectContainer,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<StartedSavedDraftNavigation> =
        runCatching {
            val activeSessionId = currentSessionId.element
            // The previous draft is saved only when another session is active. Reopening the same
            // session, or having none active, skips the save.
            if (activeSessionId != null && activeSessionId != sessionId) {
                container.repository.saveActiveDraftAndClear(activeSessionId)
            }
            // A null session becomes a non-retryable not-found problem, which runCatching turns
            // into a failed Result.
            val session = container.repository.activateSession(sessionId)
                ?: throw tripForFunProblemException(
                    code = "TRIP_ARCHITECT_SESSION_NOT_FOUND",
                    source = "trip_architect",
                    title = "Trip Architect session was not found.",
                    detail = "The saved draft session could not be opened for navigation.",
                    retryable = false,
                    details = mapOf("sessionId" to sessionId),
                )
            val request = session.currentRequest
            val basket = container.basketRepository.getItemsForSession(session.sessionId)
            // A persisted snapshot wins. The basket's active snapshot is used only when none was
            // saved.
            val routePreview = container.routePreviewSnapshotPersistence.load(session.sessionId)
                ?: basket.activeRoutePreviewSnapshot()
            // Without a current request there is no fingerprint, so the cache is not queried and
            // the candidate list stays empty.
            val cacheKey = request?.let { it.candidateRequestFingerprint(basket) }
            val candidates: List<CandidatePlan> = if (cacheKey != null) {
                container.planningRepository.getCachedCandidatesForRequest(session.sessionId, cacheKey)
            } else {
                emptyList()
            }
            // Prefer the selected cached candidate, then any cached one, then the stored route preview.
            val candidate = candidates.firstOrNull { it.candidateId == session.selectedCandidateId }
                ?: candidates.firstOrNull()
                ?: routePreview?.toLocalNavigationCandidate(session.title)
            // Null here means there is no cached candidate and the route preview did not yield
            // one.
            if (candidate == null) {
                throw tripForFunProblemException(
                    code = "TRIP_ARCHITECT_SAVED_PLAN_MISSING_ROUTE",
                    source = "trip_architect",
                    title = "Saved plan has no route.",
                    detail = "The saved draft has no cached candidate or route variant that can start navigation.",
                    retryable = false,
                    details = mapOf("sessionId" to session.sessionId),
                )
            }
            // Every candidate must pass this check, whether it came from the cache or from the
            // route preview.
            if (!candidate.hasHomeRenderableRoute()) {
                throw tripForFunProblemException(
                    code = "TRIP_ARCHITECT_ROUTE_NOT_RENDERABLE",
                    source = "trip_architect",
                    title = "Saved plan route is not renderable.",
                    detail = "The selected saved draft candidate has no route geometry that can be shown on the map.",
                    retryable = false,
                    details = mapOf(
                        "sessionId" to session.sessionId,
                        "candidateId" to candidate.candidateId,
                    ),
                )
            }
            // The device location comes first. The candidate's fallback, which is given the
            // request, is used only when that resolves to null.
            val currentLocation = container.appContext.resolveTripArchitectCurrentLocation()
                ?: candidate.executionStartFallback(request)
            // This is the only failure here marked retryable. The others depend on stored data,
            // which a retry would not change.
            if (currentLocation == null) {
                throw tripForFunProblemException(
                    code = "TRIP_ARCHITECT_START_LOCATION_UNAVAILABLE",
                    source = "trip_architect",
                    title = "Trip start location is unavailable.",
                    detail = "The app could not resolve a current or fallback start location for saved draft navigation.",
                    retryable = true,
                    details = mapOf("sessionId" to session.sessionId),
                )
            }
            // Started on the server, as "Start trip" does, so the day progress can be updated.
            val executionSession = container.planningRepository.startExecution(session.sessionId, candidate, currentLocation)
            // The started execution is persisted locally before the recent sessions are read and
            // the result is built.
            container.executionPersistence.save(executionSession)
            val recentSessions = container.repository.recentSessionSummaries()
            // When nothing was cached, the list holds just the chosen candidate, so
            // selectedCandidateId always matches an entry. routeVariant likewise falls back to one
            // derived from the candidate when there is no preview.
            StartedSavedDraftNavigation(
                session = session,
                request = request,
                basketItems = basket,
                requestFingerprint = cacheKey,
                candidatePlans = if (candidates.isNotEmpty()) candidates else listOf(candidate),
                selectedCandidateId = candidate.candidateId,
                savedDrafts = recentSessions.map { it.toTripArchitectSavedDraftUi() },
                executionSession = executionSession,
                routeVariant = routePreview ?: candidate.toSavedDraftNavigationRouteVariant(),
            )
        }
}
