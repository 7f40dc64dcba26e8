/*
 * Immutable holder for three action-state flags, all false by default.
 */
package com.example.tripforfun

data class CarMapActionUiState(
    val recordingActive: Boolean = false,
    val hasActiveRoute: Boolean = false,
    val infoPaneVisible: Boolean = false
)
