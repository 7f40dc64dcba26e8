package com.example.tripforfun

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

// Holds the stop-zone move handler, which reads the session state, validates the
// request, calls the planning repository off the main thread and applies the result.
internal class TripArchitectContainer(
    scope: CoroutineScope,
    private val seedSessionIfNeeded: (String, String, String) -> Unit,
    private val repository: BuilderSessionRepository,
    private val planningRepository: TripArchitectPlanningRepository,
    private val speechRepository: TripArchitectSpeechRepository,
    private val contextRepository: TripArchitectContextRepository,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {
    suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.moveStopZoneToStage(
        stopZoneId: String,
        toStageIndex: Int,
    ) {
        // Snapshot these fields first so the repository call below runs outside the state block
        // and does not hold it during I/O.
        var sessionId: String? = null
        var requestFingerprint: String? = null
        var candidates: List<CandidatePlan> = emptyList()
        var activeCandidateId: String? = null
        var completedPrepStages: Set<Int> = emptySet()
        withState {
            sessionId = this.latestSessionId
            requestFingerprint = this.requestFingerprint
            candidates = this.candidates
            activeCandidateId = this.activeCandidateId
            completedPrepStages = this.completedPrepStages
        }
        // Copied into vals because vars captured by the lambda above cannot be smart-cast after
        // the null check.
        val safeSessionId = sessionId
        val safeFingerprint = requestFingerprint
        val safeCandidateId = activeCandidateId
        if (safeSessionId == null || safeFingerprint == null || safeCandidateId == null) {
            updateState { copy(error = "Stop-zone move is missing saved plan context for this session.") }
            return
        }
        // Completed days are rejected before any repository work; the index is not otherwise
        // range-checked here.
        if (toStageIndex in completedPrepStages) {
            updateState { copy(error = "Cannot move stop zones into a completed day.") }
            return
        }
        // runCatching turns a repository exception into a failed outcome, so it is reported as an
        // error instead of escaping.
        val outcome = withContext(Dispatchers.IO) {
            runCatching {
                planningRepository.moveStopZoneToStage(
                    sessionId = safeSessionId,
                    requestFingerprint = safeFingerprint,
                    candidates = candidates,
                    candidateId = safeCandidateId,
                    stopZoneId = stopZoneId,
                    toStageIndex = toStageIndex,
                )
            }
        }
        // Stage indices are zero-based, so index 0 shows as "Day 1". On failure the candidates are
        // left unchanged.
        updateState {
            outcome.fold(
                onSuccess = { updatedCandidates ->
                    copy(
                        candidates = updatedCandidates,
                        activeCandidateId = safeCandidateId,
                        error = null,
                        tribeMessage = "Moved stop zone to Day ${toStageIndex + 1}.",
                    )
                },
                onFailure = { error ->
                    copy(error = error.message ?: "Failed to move stop zone.")
                },
            )
        }
    }
}
