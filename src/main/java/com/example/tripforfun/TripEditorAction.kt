/*
 * Lists the one-shot side effects that a trip editor container emits to the UI, as opposed to its
 * state.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface TripEditorAction : MVIAction {
    data class ShowToast(
        val message: TripEditorMessage,
    ) : TripEditorAction

    data class SaveCompleted(
        val message: TripEditorMessage,
    ) : TripEditorAction

    data class LaunchEditorPhotoCamera(
        val uriString: String,
    ) : TripEditorAction

    data class LaunchMapPoiCamera(
        val uriString: String,
    ) : TripEditorAction

    /**
     * Needs no payload, so it is a data object.
     */
    data object Deleted : TripEditorAction
}
