/*
 * Returns a collector that writes each partial planning result into the pipeline state, but only
 * while the captured generationVersion still equals the container's current one, so results from a
 * superseded run are dropped.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.PipelineContext

/**
 * Applies partial results from candidate generation to the state of [context]
 * while [generationVersion] is still the current generation.
 */
internal fun generationResultCollector(
    generationVersion: Long,
    container: TripArchitectContainer,
    context: PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>,
): suspend (TripArchitectPlanningResult) -> Unit = { partialResult ->
    if (generationVersion == container.candidateGenerationVersion) {
        // Accepted results keep isGeneratingCandidates true and clear any error; the message count
        // is this partial list's size, e.g. three candidates so far gives 3.
        context.updateState {
            this.copy(
                requestFingerprint = partialResult.requestFingerprint,
                candidatePlans = partialResult.candidates,
                selectedCandidateId = partialResult.selectedCandidateId,
                isGeneratingCandidates = true,
                candidateMessage = TripArchitectMessage.FastCandidatesStillCalculatingWithCount(
                    partialResult.candidates.size,
                ),
                candidateError = null,
            )
        }
    }
}
