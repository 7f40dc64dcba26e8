package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val basketRepository: TripBasketRepository,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    // Adds the suggestion's basket item to the active session, then optionally refreshes the route preview.
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.addSuggestionToPlan(
        suggestionId: String,
        findSuggestion: (TripArchitectUiState) -> TripArchitectSuggestion?,
        missingMessage: TripArchitectMessage,
        recalculateRouteAfterAdd: Boolean,
    ) {
        var activeSessionId: String? = null
        var suggestion: TripArchitectSuggestion? = null

        // Both values come from a single state snapshot, so the session id and the suggestion are
        // always read together.
        withState {
            activeSessionId = this.activeSessionId
            suggestion = findSuggestion(this)
        }

        // An id that matches no suggestion ends the call quietly, with no message.
        val targetSuggestion = suggestion ?: return
        val basketItem = targetSuggestion.basketItem
        if (basketItem == null) {
            updateState {
                copy(userMessage = missingMessage)
            }
            return
        }

        // The pending id is cleared on both success and failure.
        updateState {
            copy(
                pendingSuggestionId = suggestionId,
                userMessage = null,
            )
        }

        // runCatching turns a repository exception into a failed result, so the failure branch
        // shows BASKET_ADD_FAILED.
        val addResult = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addItemToActiveSession(
                    sessionId = activeSessionId,
                    item = basketItem,
                    source = targetSuggestion.source.toSessionItemSource(),
                )
            }
        }

        updateState {
            if (addResult.isSuccess) {
                // Inside copy, `suggestions` is still the old list, so selection moves to the
                // first other entry. For [a, b, c], removing b selects a; removing the only entry
                // selects null.
                copy(
                    pendingSuggestionId = null,
                    suggestions = suggestions.filterNot { it.id == suggestionId },
                    selectedSuggestionId = suggestions.firstOrNull { it.id != suggestionId }?.id,
                    totalAddedCount = totalAddedCount + 1,
                    userMessage = TripArchitectMessage.ADDED_TO_PLAN_TEMPLATE.withValue(
                        MessageKey.NAME,
                        targetSuggestion.name,
                    ),
                    routeError = if (recalculateRouteAfterAdd) {
                        null
                    } else {
                        routeError
                    },
                )
            } else {
                copy(
                    pendingSuggestionId = null,
                    userMessage = TripArchitectMessage.BASKET_ADD_FAILED,
                )
            }
        }

        // The refresh starts only after the successful add is in state.
        if (addResult.isSuccess && recalculateRouteAfterAdd) {
            startRoutePreviewRefresh()
        }
    }

}
