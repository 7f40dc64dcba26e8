/*
 * Stores the state it receives in a shared reference, replacing any earlier value, so the caller
 * can read it later.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal class ApplyPendingPoiPhotoSnapshot(
    private val stateSnapshot: Ref.ObjectRef<TripRecordingUiState>
) {
    suspend operator fun invoke(thisWithState: TripRecordingUiState) {
        stateSnapshot.element = thisWithState
    }
}
