package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val planningRepository: TripArchitectPlanningRepository,
    private val discoveryRepository: TripArchitectDiscoveryRepository,
    private val mapDataRepository: MapDataRepository = FakeMapDataRepository(),
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    // Builds a walk chain for one stop zone of the selected candidate off the main dispatcher.
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.generateWalkChain(zoneId: String) {
        // Selection, zone and walk limit are copied out of state first, so the IO call works on
        // this snapshot, not on later changes.
        var candidateId: String? = null
        var zone: StopZone? = null
        var maxWalkMinutes = 45
        withState {
            val session = builderSession
            candidateId = session?.selectedCandidateId
            zone = session?.candidates
                ?.firstOrNull { it.id == candidateId }
                ?.stopZones
                ?.firstOrNull { it.id == zoneId }
            // Falls back to 45 minutes when there is no planning input or no limit set.
            maxWalkMinutes = session?.planningInput?.maxWalkMinutes ?: 45
        }
        // With no selected candidate or no matching zone, returns without setting loading or an
        // error.
        val resolvedCandidateId = candidateId ?: return
        val resolvedZone = zone ?: return
        updateState { copy(walkChainLoadingZoneId = zoneId) }
        val result = withContext(Dispatchers.IO) {
            runCatching { discoveryRepository.generateWalkChain(resolvedZone, maxWalkMinutes) }
        }
        // Both outcomes clear the loading zone; the chain merges into the session current at this
        // point.
        updateState {
            result.fold(
                onSuccess = { chain ->
                    copy(
                        walkChainLoadingZoneId = null,
                        builderSession = builderSession?.withWalkChain(resolvedCandidateId, zoneId, chain),
                    )
                },
                onFailure = { error ->
                    copy(
                        walkChainLoadingZoneId = null,
                        errorMessage = error.message ?: "Failed to generate walk options.",
                    )
                },
            )
        }
    }

    // Moves a stop zone to another stage of the running route execution.
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.applyScheduleRepair(
    stopZoneId: String,
    toStageIndex: Int,
) {
        var executionId: String? = null
        // With no running execution, executionId stays null and the function returns before any
        // state change.
        withState { executionId = routeExecutionSession?.id ?: return@withState }
        val resolvedExecutionId = executionId ?: return
        // Clears any earlier error so only this repair's failure shows.
        updateState { copy(routeExecutionLoading = true, routeExecutionActionText = "Applying repair...", errorMessage = null) }
        val result = withContext(Dispatchers.IO) {
            runCatching { planningRepository.applyScheduleRepair(resolvedExecutionId, stopZoneId, toStageIndex) }
        }
        updateState {
            result.fold(
                onSuccess = { session ->
                    copy(routeExecutionLoading = false, routeExecutionActionText = "Repair applied.", routeExecutionSession = session)
                },
                onFailure = { error ->
                    copy(routeExecutionLoading = false, routeExecutionActionText = null, errorMessage = error.message ?: "Failed to apply repair.")
                },
            )
        }
    }
}
