/*
 * Closed set of user-facing messages that the editor sends inside ShowToast actions, so a when
 * over them must cover every case. Most are singletons with no data. Three cases carry a value
 * that the message text needs.
 */
package com.example.tripforfun

sealed interface TripEditorMessage {
    /**
     * Sent by the store's recover block whenever an operation inside the store throws.
     */
    data object RefreshFailed : TripEditorMessage

    data object MapPoiPhotoAdded : TripEditorMessage

    data object DraftSaved : TripEditorMessage

    data object SaveFailed : TripEditorMessage

    data object PublishQueued : TripEditorMessage

    data object PublishQueueFailed : TripEditorMessage

    /**
     * Keeps the specific readiness issue so the shown text can name what is blocking.
     */
    data class PublishReadinessBlocked(
        val issue: TripPublishReadinessIssue,
    ) : TripEditorMessage

    data object CameraNoPhoto : TripEditorMessage

    data class MediaImportFailed(
        val reason: MediaImportFailure,
    ) : TripEditorMessage

    data object RemovedSegmentByTrackPoints : TripEditorMessage

    data object RemovedSegmentBetweenPois : TripEditorMessage

    data object SelectWiderTrackSegment : TripEditorMessage

    data object PoiStitchSegmentNotFound : TripEditorMessage

    /**
     * Two counts travel with the message, so one case covers any cleanup result instead of one
     * case per count.
     */
    data class GpsCleanupRemoved(
        val removedPoints: Int,
        val passCount: Int,
    ) : TripEditorMessage

    data object NoGpsSpikesFound : TripEditorMessage

    data object SnapToRoadApplied : TripEditorMessage

    data object SnapToRoadFailed : TripEditorMessage

    data object TooFewPointsForSnapToRoad : TripEditorMessage
}
