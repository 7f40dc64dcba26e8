package com.example.tripforfun

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val planningRepository: TripArchitectPlanningRepository,
    private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource,
    private val executionPersistence: TripArchitectExecutionPersistence,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    // Version of the latest candidate generation; results of older generations are dropped.
    private var candidateGenerationVersion: Long = 0L
    /**
     * Passed as lastReportAt to reportTripArchitectFailure and kept for the container's lifetime,
     * so it spans generations.
     */
    private val tripArchitectDiagnosticAtByKey: MutableMap<String, Long> = mutableMapOf()

    /**
     * Runs one candidate generation tagged with generationVersion. Its progress, failure and
     * result reach the state only while that tag still equals candidateGenerationVersion.
     */
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.generateLocalCandidatesInternal(
        openPlanTabAfterSuccess: Boolean,
        generationVersion: Long,
    ) {
        var sessionId: String? = null
        var request: PlannerRequest? = null
        // Snapshot the basket items used for this generation.
        var generationBasketItems: List<TripBasketItem> = emptyList()
        // Session, request and basket are read in one withState, so all three come from the same
        // state snapshot.
        withState {
            sessionId = remoteSessionState.sessionId
            request = intent
            generationBasketItems = basketItems
        }
        // Without a remote session or request in state, the current draft is saved first and its
        // session, request and basket are used instead. If the save yields null, generation stops
        // with no further state change.
        if (sessionId == null || request == null) {
            val savedDraft = saveCurrentDraft(TripArchitectMessage.PlanPreparedLocally) ?: return
            sessionId = savedDraft.session.sessionId
            request = savedDraft.request
            generationBasketItems = savedDraft.basketItems
        }
        val generationSessionId = requireNotNull(sessionId)
        val generationRequest = requireNotNull(request)
        updateState {
            copy(
                requestFollowsDraft = false,
                errorMessage = null,
                statusMessage = TripArchitectMessage.PreparingLocalCandidates,
            )
        }

        val result: Result<TripArchitectPlanningResult> = withContext(Dispatchers.IO) {
            val outcome = runCatching {
                planningRepository.generateCandidatesForRequest(
                    sessionId = generationSessionId,
                    request = generationRequest,
                    basketItems = generationBasketItems,
                    progress = { progress ->
                        if (generationVersion == candidateGenerationVersion) {
                            // Checked on every callback, so a superseded generation stops moving
                            // the progress bar as soon as a newer one starts.
                            updateState { copy(generationProgress = progress) }
                        }
                    },
                )
            }
            // Cancellation must propagate instead of being reported as a failed generation.
            val cancellation = outcome.exceptionOrNull()
            if (cancellation is CancellationException) throw cancellation
            outcome
        }
        if (generationVersion != candidateGenerationVersion) {
            // A newer request owns the UI state. Do not let old results or failures flash in.
            return
        }
        if (result.isFailure) {
            val failure = result.exceptionOrNull()
            if (failure != null) {
                reportTripArchitectFailure(
                    surface = TripArchitectDiagnosticsSurface.PlanDraft,
                    throwable = failure,
                    context = mapOf(
                        "operation" to "generate_candidates",
                        "mode" to generationRequest.mode.name,
                        "basketItems" to generationBasketItems.size.toString(),
                    ),
                    dataSource = diagnosticsDataSource,
                    lastReportAt = tripArchitectDiagnosticAtByKey,
                )
            }
            updateState {
                copy(
                    isGenerating = false,
                    errorMessage = TripArchitectMessage.CandidateGenerationFailed,
                )
            }
            return
        }
        val planningResult = result.getOrThrow()
        var shouldClearExecution = false
        // A previous execution is replaced by the new legs. Navigation is unlinked only when there
        // was one to clear.
        withState {
            shouldClearExecution = execution.isNotEmpty()
        }
        if (shouldClearExecution) {
            // Clear the persisted execution handoff off the main thread.
            withContext(Dispatchers.IO) {
                executionPersistence.clear()
            }
        }
        // The active tab switches only when the caller asked for it. Otherwise the user's current
        // tab stays.
        updateState {
            copy(
                isGenerating = false,
                candidateState = candidateSummary(planningResult),
                errorMessage = null,
                statusMessage = TripArchitectMessage.CandidatesReady,
                board = planningResult.board,
                execution = planningResult.legs,
                warnings = planningResult.warnings,
                executionStartIndex = planningResult.navigationStartIndex,
                followedByNavigation = if (shouldClearExecution) false else followedByNavigation,
                activeTab = if (openPlanTabAfterSuccess) TripArchitectTab.Plan else activeTab,
            )
        }
    }
}
