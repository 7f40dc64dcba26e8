package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val planningRepository: TripArchitectPlanningRepository
) : Container<
    TripArchitectUiState,
    TripArchitectIntent,
    TripArchitectAction
> {

    // Reads the current state, checks that the selected candidate plan contains the leg, asks the
    // planning repository for a new route on the IO dispatcher, then writes the result back to state.
    private suspend fun PipelineContext<
        TripArchitectUiState,
        TripArchitectIntent,
        TripArchitectAction
    >.rerouteCandidateLeg(legId: String) {
        // Values are copied out of withState so the planning call runs outside that block, on one
        // consistent snapshot.
        var sessionId: String? = null
        var fingerprint: String? = null
        var candidateId: String? = null
        var request: PlannerRequest? = null
        var candidates: List<CandidatePlan> = emptyList()
        withState {
            sessionId = draft.tripId
            fingerprint = draft.plannerStateFingerprint
            candidateId = draft.currentPlanId
            request = draft.plannerRequest()
            candidates = draft.plannerCandidates
        }
        val resolvedSessionId = sessionId ?: return
        val resolvedFingerprint = fingerprint ?: return
        val resolvedCandidateId = candidateId ?: return
        val resolvedRequest = request ?: return
        // Continues only when the selected candidate exists and contains this leg. A null (no such
        // candidate) or true (leg absent) both make the comparison differ from false and return.
        if (candidates.firstOrNull { it.candidateId == resolvedCandidateId }?.legs?.none { leg -> leg.legId == legId } != false) return
        updateState {
            rerouteCandidateLegPending(legId)
        }
        val result = withContext(Dispatchers.IO) {
            // Failures become a Result for rerouteCandidateLegApply instead of propagating.
            runCatching {
                planningRepository.rerouteCandidateLeg(
                    sessionId = resolvedSessionId,
                    fingerprint = resolvedFingerprint,
                    candidates = candidates,
                    candidateId = resolvedCandidateId,
                    legId = legId,
                    request = resolvedRequest
                )
            }
        }
        // Applied to the state as it is now, which may have changed during the call.
        updateState {
            rerouteCandidateLegApply(result)
        }
    }
}
