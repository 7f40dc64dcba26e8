package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val planningRepository: TripArchitectPlanningRepository,
    private val executionPersistence: TripArchitectExecutionPersistence,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startExecution() {
        // When this returns false, no state is changed and nothing is started.
        if (resolveCurrentAnchorsForPlanning().not()) {
            return
        }

        // Values are copied out of withState so the IO call below runs outside the state block. If
        // any of them is null, the method returns silently and status is left untouched.
        var sessionId: String? = null
        var candidate: CandidatePlan? = null
        var location: GeoPoint? = null
        withState {
            sessionId = draft.activeSessionId
            candidate = draft.currentCandidate
            location = draft.locationFix
        }

        val activeSessionId = sessionId ?: return
        val activeCandidate = candidate ?: return
        val activeLocation = location ?: return

        updateState {
            copy(
                status = TripArchitectStatus.Processing,
                executionStartLoading = false,
                processingTitle = "正在启动执行",
                processingWarnings = emptyList(),
                errorMessage = null,
                isSubmitterExecution = false,
                isTogglingOptOut = false,
            )
        }

        // Any throwable from the repository becomes a failure result instead of escaping the
        // pipeline.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                planningRepository.startExecution(activeSessionId, activeCandidate, activeLocation)
            }
        }

        updateState {
            result.fold(
                onSuccess = {
                    copy(
                        status = TripArchitectStatus.Idle,
                        executionStartLoading = false,
                        errorMessage = null,
                        isSubmitterExecution = true,
                        executionWarnings = emptyList(),
                        isTogglingOptOut = false,
                    )
                },
                onFailure = { throwable ->
                    copy(
                        status = TripArchitectStatus.Error,
                        executionStartLoading = false,
                        errorMessage = throwable.message ?: "启动执行失败",
                    )
                },
            )
        }
        // Navigation is emitted only after success, and only once the success state has been
        // applied.
        if (result.isFailure) {
            return
        }
        action(TripArchitectAction.NavigateToHomeAfterExecutionStarted)
    }

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.stopExecution() {
        updateState {
            copy(
                status = TripArchitectStatus.Processing,
                isStoppingExecution = true,
                errorMessage = null,
            )
        }
        val result = withContext(Dispatchers.IO) {
            runCatching {
                executionPersistence.clear()
            }
        }
        updateState {
            result.fold(
                onSuccess = {
                    copy(
                        status = TripArchitectStatus.Idle,
                        isStoppingExecution = false,
                        isSubmitterExecution = false,
                        executionWarnings = emptyList(),
                        pendingRouteChange = null,
                        activeAlertWindowId = null,
                    )
                },
                onFailure = { throwable ->
                    copy(
                        status = TripArchitectStatus.Idle,
                        isStoppingExecution = false,
                        errorMessage = throwable.message ?: "停止执行失败",
                    )
                },
            )
        }
    }
}
