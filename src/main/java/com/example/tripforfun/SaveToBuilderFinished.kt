/*
 * Clears the saving-to-builder flag and leaves every other state field as it was.
 */
package com.example.tripforfun

internal class SaveToBuilderFinished : suspend (TripDetailUiState) -> TripDetailUiState {
    override suspend fun invoke(state: TripDetailUiState): TripDetailUiState = state.copy(isSavingToBuilder = false)
}
