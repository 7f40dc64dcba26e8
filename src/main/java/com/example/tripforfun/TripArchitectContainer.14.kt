package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val executionPersistence: TripArchitectExecutionPersistence,
    private val routePreviewSnapshotPersistence: TripArchitectRoutePreviewSnapshotPersistence,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.deleteActiveDraft() {
        cancelTransientPlanningJobs()
        var sessionId: String? = null
        // Read the session id before the reset below, which sets activeSessionId to null.
        withState {
            sessionId = activeSessionId
        }
        // The form is reset before the IO work, so it stays cleared even if deleting fails; only
        // the error message is set then.
        updateState {
            copy(
                hasCompletedBootstrap = true,
                activeSessionId = null,
                phase = BuilderPhase.Initial,
                isRouteLocked = false,
                startLocationText = "",
                startLocationUi = LocationUiModel(),
                endLocationText = "",
                endLocationUi = LocationUiModel(),
                tripLengthDays = "",
                importantPlacesText = "",
                focusedDayIndex = null,
                scrollToDayIndex = null,
                days = emptyList(),
                dayPlans = emptyMap(),
            )
        }
        // Deletes the draft, drops its persisted execution and route preview data, then reloads the saved drafts.
        val payload = withContext(Dispatchers.IO) {
            runCatching {
                val deleted = repository.deleteActiveDraft(sessionId)
                // This takes no session id, so it runs even when there was no active session.
                executionPersistence.clear()
                // Copied into a local val so the null check smart-casts; the captured var cannot
                // be smart-cast.
                val deletedSessionId = sessionId
                if (deletedSessionId != null) {
                    routePreviewSnapshotPersistence.clear(deletedSessionId)
                }
                deleted to repository.recentSessionSummaries().map { it.toTripArchitectSavedDraftUi() }
            }
        }
        updateState {
            payload.fold(
                onSuccess = { (_, saved) ->
                    copy(
                        activeDraftSession = null,
                        savedDrafts = saved,
                        screenErrorMessage = null,
                    )
                },
                onFailure = { t ->
                    copy(
                        screenErrorMessage = t.message,
                    )
                },
            )
        }
    }

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.saveActiveDraftAndStartNew() {
        cancelTransientPlanningJobs()
        var sessionId: String? = null
        var canSave = false
        withState {
            // Nothing is saved without an active session, or while the draft has no days and a
            // blank start location.
            if (activeSessionId == null || (days.isEmpty() && startLocationText.isBlank())) {
                return@withState
            }
            sessionId = activeSessionId
            canSave = true
        }
        if (!canSave) {
            // Bootstrap is still marked complete when nothing is saved, but the form is left as it
            // is.
            updateState { copy(hasCompletedBootstrap = true) }
            return
        }
        updateState {
            copy(
                hasCompletedBootstrap = true,
                activeSessionId = null,
                phase = BuilderPhase.Initial,
                isRouteLocked = false,
                startLocationText = "",
                startLocationUi = LocationUiModel(),
                endLocationText = "",
                endLocationUi = LocationUiModel(),
                tripLengthDays = "",
                importantPlacesText = "",
                focusedDayIndex = null,
                scrollToDayIndex = null,
                days = emptyList(),
                dayPlans = emptyMap(),
            )
        }
        val payload = withContext(Dispatchers.IO) {
            runCatching {
                repository.saveActiveDraftAndClear(sessionId)
                repository.recentSessionSummaries().map { it.toTripArchitectSavedDraftUi() }
            }
        }
        updateState {
            payload.fold(
                onSuccess = { saved ->
                    copy(
                        activeDraftSession = null,
                        savedDrafts = saved,
                        snackbarMessage = "משימת המסע נשמרה והוכנס למסע חדש",
                        screenErrorMessage = null,
                    )
                },
                onFailure = { t ->
                    copy(
                        screenErrorMessage = t.message ?: "לא ניתן היה לשמור את המסע הנוכחי",
                    )
                },
            )
        }
    }
}
