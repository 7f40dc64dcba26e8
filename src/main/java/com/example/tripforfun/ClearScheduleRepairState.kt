/*
 * Marks an execution update as in progress and clears any earlier candidate error.
 */
package com.example.tripforfun

internal fun clearScheduleRepairState(current: TripArchitectUiState): TripArchitectUiState =
    current.copy(
        isUpdatingExecution = true,
        candidateError = null,
    )
