package com.example.tripforfun

/** Paso 2 — quita el viaje del set "borrando…". */
class DeleteOwnTripClearDeleting(private val cleanTripId: String) {
    /**
     * Removing an id that was never marked leaves the collection unchanged.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        state.copy(deletingTripIds = state.deletingTripIds - cleanTripId)
}
