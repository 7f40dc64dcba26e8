/*
 * Copies the existing photo target id, which may be null, into the given holder's element.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private fun TripRecordingUiState.readExistingPoiPhotoTargetId(targetPoiId: Ref.ObjectRef<Long?>)
{
    targetPoiId.element = existingPoiPhotoTargetId
}
