/*
 * Copies the current draft's photo URI from a state into a shared reference for the caller.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal class ClearPendingPoiDraftPhotoUri(
    private val photoUri: Ref.ObjectRef<String>
) {
    suspend operator fun invoke(thisWithState: TripRecordingUiState) {
        photoUri.element = thisWithState.poiDraft.photoUri
    }
}
