/*
 * Copies the existing camera target, which may be null, into the given holder's element.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private fun TripRecordingUiState.readExistingPoiCameraTarget(cancelledCameraTarget: Ref.ObjectRef<MediaCaptureRequest?>)
{
    cancelledCameraTarget.element = existingPoiCameraTarget
}
