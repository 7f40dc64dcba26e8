/*
 * Bundles three no-argument handlers for the car map's recording, POI and info actions.
 */
package com.example.tripforfun

internal data class CarMapActionCallbacks(
    val onToggleRecording: () -> Unit,
    val onAddPoi: () -> Unit,
    val onToggleInfo: () -> Unit
)
