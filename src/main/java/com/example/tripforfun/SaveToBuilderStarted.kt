/*
 * Sets the saving-to-builder flag and keeps all other state fields unchanged.
 */
package com.example.tripforfun

internal class SaveToBuilderStarted : suspend (TripDetailUiState) -> TripDetailUiState {
    override suspend fun invoke(state: TripDetailUiState): TripDetailUiState = state.copy(isSavingToBuilder = true)
}
