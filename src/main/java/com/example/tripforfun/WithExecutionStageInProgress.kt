/*
 * Sets the updating flag and clears candidateError until applyExecutionStageResult resets the
 * flag.
 */
package com.example.tripforfun

internal fun TripArchitectUiState.withExecutionStageInProgress(): TripArchitectUiState =
    copy(
            isUpdatingExecution = true,
            candidateError = null,
        )
