/*
 * Copies the existing point's photo target id and camera request from a state into two shared
 * references.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal class ExistingPoiCameraCaptureRead(
    private val poiId: Ref.ObjectRef<Long>,
    private val target: Ref.ObjectRef<MediaCaptureRequest>
) {
    suspend operator fun invoke(thisWithState: TripRecordingUiState) {
        // Both values are read from the same state, and either can be null.
        poiId.element = thisWithState.existingPoiPhotoTargetId
        target.element = thisWithState.existingPoiCameraTarget
    }
}
