package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository = InMemoryBuilderSessionRepository(),
    private val planningRepository: TripArchitectPlanningRepository = PassThroughTripArchitectPlanningRepository(),
    private val appContext: Context,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    /**
     * Resumes the pending execution from the device's current location: reads the pending execution
     * and request from state, resolves the location off the main thread, then runs the planner and
     * publishes the result.
     */
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.continueExecutionFromCurrentLocation() {
        var executionId: String? = null
        var request: PlannerRequest? = null
        withState {
            executionId = activeExecutionId
            request = pendingPlannerRequest
        }
        // Locals are needed because the withState lambda assigns captured vars, which Kotlin
        // cannot smart-cast; with no active execution or pending request this returns without any
        // state change.
        val executionIdValue = executionId ?: return
        val requestValue = request ?: return
        // A null location stops here with a failure message, so the loading state and the planner
        // call are never reached.
        val location = withContext(Dispatchers.IO) { resolveTripArchitectCurrentLocation(appContext) }
        if (location == null) {
            updateState {
                pendingLocationFailureCopy(
                    message = "Current location is unavailable. Enable location services or wait for a fresh fix.",
                )
            }
            return
        }

        // The loading state is published only after a location exists.
        updateState {
            continuePlanningLoadingCopy(
                label = "Resuming plan from your current location...",
                note = "Trip Architect is validating the rest of the journey from this location.",
            )
        }

        val result = withContext(Dispatchers.IO) {
            runCatching {
                planningRepository.continueExecutionFromCurrentLocation(
                    executionId = executionIdValue,
                    currentLocation = location,
                    originalRequest = requestValue,
                )
            }
        }

        // The architecture, originalRequest and pendingPlannerExecution fields come from the state
        // current at this update, not the snapshot read at the start; every other field comes from
        // the continued planning result.
        updateState {
            // A null or blank error message falls back to the fixed retry hint.
            result.fold(
                onSuccess = { continuedPlanning ->
                    successCopy(
                        label = continuedPlanning.label,
                        response = continuedPlanning.response,
                        executionId = continuedPlanning.executionId,
                        baseExecutionId = continuedPlanning.baseExecutionId,
                        continuationNumber = continuedPlanning.continuationNumber,
                        continuationFromLocationLabel = continuedPlanning.continuationFromLocationLabel,
                        reviewNotes = continuedPlanning.reviewNotes,
                        traceGraph = continuedPlanning.traceGraph,
                        sessionState = continuedPlanning.sessionState,
                        architecture = architecture,
                        request = continuedPlanning.request,
                        timingSummary = continuedPlanning.timingSummary,
                        originalRequest = originalRequest,
                        pendingPlannerExecution = pendingPlannerExecution,
                    )
                },
                onFailure = { error ->
                    failureFeedbackCopy(
                        message = error.message.orEmpty().ifBlank {
                            "We could not validate the rest of the trip from here. Try saved places or another live location."
                        },
                    )
                },
            )
        }
    }
}
