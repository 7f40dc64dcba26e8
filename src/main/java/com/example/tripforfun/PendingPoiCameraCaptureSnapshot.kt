/*
 * Stores the whole state it receives in a shared reference, overwriting any earlier snapshot.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal class PendingPoiCameraCaptureSnapshot(
    private val snapshot: Ref.ObjectRef<TripRecordingUiState>
) {
    suspend operator fun invoke(thisWithState: TripRecordingUiState) {
        snapshot.element = thisWithState
    }
}
