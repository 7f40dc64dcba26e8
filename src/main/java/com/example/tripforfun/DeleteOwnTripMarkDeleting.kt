package com.example.tripforfun

/** Paso 1 — marca el viaje como "borrando…". */
internal class DeleteOwnTripMarkDeleting(private val cleanTripId: String) {
    /**
     * DeleteOwnTripClearDeleting removes the same cleanTripId again afterwards.
     */
    operator fun invoke(state: SharedFeedUiState): SharedFeedUiState =
        state.copy(deletingTripIds = state.deletingTripIds + cleanTripId)
}
