package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    val repository: BuilderSessionRepository
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {
    
    private var legRerouteJob: Job? = null

    suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.selectCandidate(
        candidateId: String
    ) {
        var sessionId: String? = null
        var canSelect = false

        withState {
            val selectionState = resolveCandidateSelectionState(
                mode = editSessionState.mode,
                sessionId = editSessionState.sessionId,
                candidateId = candidateId,
                snapshot = editSessionState.snapshot
            )

            sessionId = selectionState.sessionId
            canSelect = selectionState.canSelect
        }

        if (!canSelect) return
        
        updateState {
            // State can change between withState and updateState, so Ready is checked again and
            // anything else is left untouched.
            val snapshot = (editSessionState as? EditSessionState.Ready)?.snapshot ?: return@updateState this
            copy(
                editSessionState = EditSessionState.Ready(
                    sessionId = (editSessionState as EditSessionState.Ready).sessionId,
                    snapshot = applyPinnedCandidateSelection(snapshot, candidateId),
                    mode = (editSessionState as EditSessionState.Ready).mode
                )
            )
        }
        
        // A null session id keeps the local selection without calling the repository.
        val targetSessionId = sessionId ?: return
        
        // Execute IO with Dispatchers.IO
        val result = withContext(Dispatchers.IO) {
            runCatching { repository.selectCandidate(targetSessionId, candidateId) }
        }
        
        // Any repository failure replaces the whole edit session, including the pinned selection
        // just applied, with Error.
        result.onFailure {
            updateState {
                copy(
                    editSessionState = EditSessionState.Error("Failed to select candidate")
                )
            }
        }
    }
    
    fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startCandidateLegReroute(
        legId: String
    ) {
        // Cancelling first means only the most recent leg reroute keeps running.
        legRerouteJob?.cancel()
        legRerouteJob = launch {
            rerouteCandidateLeg(legId)
        }
    }

}
