package com.example.tripforfun

import kotlin.jvm.internal.Ref

/**
 * Stores the current UI state into [stateSnapshot] so it can be read after the state block returns.
 */
internal fun captureStateSnapshot(
    state: TripRecordingUiState,
    stateSnapshot: Ref.ObjectRef<TripRecordingUiState>,
) {
    // Overwrites any earlier value, so only the latest state is kept.
    stateSnapshot.element = state
}
