package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val planningRepository: TripArchitectPlanningRepository,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    // Marks the given stage of the current execution as completed and writes the outcome back into state.
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.completeExecutionStage(
        stageIndex: Int,
    ) {
        var executionId: String? = null
        // Copied out so the repository call runs outside the state block.
        withState { executionId = activeExecutionId }
        // Without an active execution, nothing is flagged or sent.
        val resolvedExecutionId = executionId ?: return

        updateState { copy(isUpdatingExecution = true) }

        val result = withContext(Dispatchers.IO) {
            // Failures are caught into the result rather than thrown, so the flag is always
            // cleared through applyExecutionStageResult.
            runCatching {
                planningRepository.updateExecutionStage(resolvedExecutionId, stageIndex, "COMPLETED")
            }
        }

        updateState { applyExecutionStageResult(result) }
    }
}
