package com.example.tripforfun

/**
 * Each action is a no-argument handler, so any needed state must be captured.
 */
private data class CarMapActionCallbacks(
    val onToggleRecording: () -> Unit,
    val onAddPoi: () -> Unit,
    val onToggleInfo: () -> Unit
)
