/*
 * Returns the active execution session's id, or null when no session exists.
 */
package com.example.tripforfun

internal fun TripArchitectUiState.currentExecutionId(): String? =
    executionSession?.executionId
