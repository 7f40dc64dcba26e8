/*
 * Turns editor feedback values and publish-readiness issues into user-facing text by looking up
 * Android string resources through the given Context. The editor mapping passes media import
 * failures to their reason's own localized function and publish-blocked messages to the readiness
 * mapping below, so a readiness issue reads the same whether it is shown alone or through the
 * editor. Both when blocks are expressions with no else branch, so every case needs its own
 * branch.
 */
package com.example.tripforfun

import android.content.Context

/**
 * Object cases resolve to a fixed string, while the data cases read their fields.
 * GpsCleanupRemoved passes removedPoints and then passCount as format arguments, so the resource's
 * placeholders must follow that order.
 */
internal fun TripEditorMessage.localized(context: Context): String = when (this) {
    TripEditorMessage.RefreshFailed -> context.getString(R.string.trip_editor_error_refresh_failed)
    TripEditorMessage.SelectWiderTrackSegment -> context.getString(R.string.trip_editor_error_select_wider_track_segment)
    TripEditorMessage.RemovedSegmentByTrackPoints -> context.getString(R.string.trip_editor_message_removed_segment_track_points)
    TripEditorMessage.PoiStitchSegmentNotFound -> context.getString(R.string.trip_editor_error_poi_stitch_segment_not_found)
    TripEditorMessage.RemovedSegmentBetweenPois -> context.getString(R.string.trip_editor_message_removed_segment_pois)
    TripEditorMessage.NoGpsSpikesFound -> context.getString(R.string.trip_editor_message_no_gps_spikes)
    is TripEditorMessage.GpsCleanupRemoved -> context.getString(
        R.string.trip_editor_message_gps_cleanup_removed,
        removedPoints,
        passCount,
    )
    TripEditorMessage.TooFewPointsForSnapToRoad -> context.getString(R.string.trip_editor_error_snap_too_few_points)
    TripEditorMessage.SnapToRoadApplied -> context.getString(R.string.trip_editor_message_snap_applied)
    TripEditorMessage.SnapToRoadFailed -> context.getString(R.string.trip_editor_error_snap_failed)
    TripEditorMessage.MapPoiPhotoAdded -> context.getString(R.string.trip_editor_message_photo_added_add_poi)
    is TripEditorMessage.MediaImportFailed -> reason.localized(context)
    TripEditorMessage.CameraNoPhoto -> context.getString(R.string.media_error_camera_no_photo)
    is TripEditorMessage.PublishReadinessBlocked -> issue.localized(context)
    TripEditorMessage.PublishQueued -> context.getString(R.string.trip_editor_message_publish_queued)
    TripEditorMessage.PublishQueueFailed -> context.getString(R.string.trip_editor_error_publish_queue_failed)
    TripEditorMessage.DraftSaved -> context.getString(R.string.trip_editor_message_draft_saved)
    TripEditorMessage.SaveFailed -> context.getString(R.string.trip_editor_error_save_failed)
}

/**
 * This function is public, unlike the editor mapping, so readiness issues can be localized outside
 * the editor. Each issue maps to exactly one string resource.
 */
fun TripPublishReadinessIssue.localized(context: Context): String = when (this) {
    TripPublishReadinessIssue.ServerRouteCannotPublishPoiOnly ->
        context.getString(R.string.trip_publish_error_server_route_poi_only)
    TripPublishReadinessIssue.PoiOnlyNeedsValidPoi ->
        context.getString(R.string.trip_publish_error_poi_only_needs_poi)
    TripPublishReadinessIssue.RouteNeedsMinimumPoints ->
        context.getString(R.string.trip_publish_error_route_needs_points)
}
