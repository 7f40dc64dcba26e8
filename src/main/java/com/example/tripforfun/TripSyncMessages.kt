/*
 * Turns each TripSyncFailure into user-facing text by resolving a string resource through the
 * given Context, so the message follows the app's current locale.
 */
package com.example.tripforfun

import android.content.Context

fun TripSyncFailure.localized(context: Context): String {
    // The when has no else branch, so a new TripSyncFailure constant will not compile until it is
    // given a message here.
    return when (this) {
        TripSyncFailure.AuthRequired -> context.getString(R.string.trip_sync_error_auth_required)
        // The three publish-readiness failures use trip_publish_error strings rather than
        // trip_sync_error ones.
        TripSyncFailure.PublishReadinessPoiOnlyNeedsValidPoi -> context.getString(R.string.trip_publish_error_poi_only_needs_poi)
        TripSyncFailure.PublishReadinessServerRouteCannotPublishPoiOnly -> context.getString(R.string.trip_publish_error_server_route_poi_only)
        TripSyncFailure.PublishReadinessRouteNeedsMinimumPoints -> context.getString(R.string.trip_publish_error_route_needs_points)
        TripSyncFailure.MissingServerConfig -> context.getString(R.string.trip_sync_error_missing_server_config)
        TripSyncFailure.NetworkUnavailable -> context.getString(R.string.trip_sync_error_network_unavailable)
        TripSyncFailure.RequestTimeout -> context.getString(R.string.trip_sync_error_request_timeout)
        TripSyncFailure.RemoteRejected -> context.getString(R.string.trip_sync_error_remote_rejected)
        TripSyncFailure.ServerResponseInvalid -> context.getString(R.string.trip_sync_error_server_response_invalid)
        TripSyncFailure.EmptyServerResponse -> context.getString(R.string.trip_sync_error_empty_server_response)
        TripSyncFailure.MediaUploadFailed -> context.getString(R.string.trip_sync_error_media_upload_failed)
        TripSyncFailure.LocalDataInvalid -> context.getString(R.string.trip_sync_error_local_data_invalid)
        TripSyncFailure.Unknown -> context.getString(R.string.trip_sync_error_unknown)
    }
}
