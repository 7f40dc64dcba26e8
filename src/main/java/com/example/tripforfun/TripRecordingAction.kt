/*
 * One-shot FlowMVI actions for trip recording: show a toast, or launch the camera with a URI for a
 * pending or existing POI.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface TripRecordingAction : MVIAction {
    data class ShowToast(val message: TripRecordingMessage) : TripRecordingAction
    data class LaunchPendingPoiCamera(val uriString: String) : TripRecordingAction
    data class LaunchExistingPoiCamera(val uriString: String) : TripRecordingAction
}
