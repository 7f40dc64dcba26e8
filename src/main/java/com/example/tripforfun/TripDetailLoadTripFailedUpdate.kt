/*
 * Ends a failed trip load by clearing both busy flags and choosing an error message.
 */
package com.example.tripforfun

internal class TripDetailLoadTripFailedUpdate(private val error: Throwable?) : TripDetailUpdate {
    override suspend operator fun invoke(s: TripDetailUiState): TripDetailUiState {
        val diagnostic = error?.tripForFunDiagnosticProblemOrNull()
        return s.copy(
            isLoading = false,
            isSavingToBuilder = false,
            errorMessage = if (diagnostic?.code == "TRIP_DETAIL_NOT_FOUND") {
                TripDetailMessage.NotFound
            } else {
                TripDetailMessage.LoadFailed
            },
        )
    }
}
