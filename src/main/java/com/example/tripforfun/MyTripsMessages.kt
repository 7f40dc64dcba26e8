/*
 * Turns My Trips messages and share titles into display text by mapping each case to a string
 * resource through the given Context. Both mappers are when expressions with no else branch, so a
 * new case without its own branch fails to compile.
 */
package com.example.tripforfun

import android.content.Context

internal fun MyTripsMessage.localized(context: Context): String = when (this) {
    MyTripsMessage.LoadFailed -> context.getString(R.string.my_trips_error_load_failed)
    MyTripsMessage.ExportFailed -> context.getString(R.string.my_trips_error_export_failed)
    is MyTripsMessage.TripAddedToBuilder -> context.getString(R.string.my_trips_message_trip_added_to_plan, count)
    MyTripsMessage.TripAddToBuilderFailed -> context.getString(R.string.my_trips_error_trip_add_to_plan_failed)
    is MyTripsMessage.PlaceAddedToBuilder -> context.getString(R.string.my_trips_message_place_added_to_plan, count)
    MyTripsMessage.PlaceAddToBuilderFailed -> context.getString(R.string.my_trips_error_place_add_to_plan_failed)
    MyTripsMessage.PlacePublished -> context.getString(R.string.my_trips_message_place_published)
    MyTripsMessage.PlacePublishFailed -> context.getString(R.string.my_trips_error_place_publish_failed)
    MyTripsMessage.SyncPrepared -> context.getString(R.string.my_trips_sync_prepared)
    MyTripsMessage.SyncUpToDate -> context.getString(R.string.my_trips_sync_up_to_date)
    MyTripsMessage.SyncFailed -> context.getString(R.string.my_trips_sync_failed)
    MyTripsMessage.SyncNeedsSignIn -> context.getString(R.string.my_trips_sync_needs_sign_in)
    MyTripsMessage.SyncBlockedForAccount -> context.getString(R.string.my_trips_sync_blocked_account)
}

/**
 * Picks the title text for sharing either the raw or the edited GPX.
 */
internal fun MyTripsShareTitle.localized(context: Context): String = when (this) {
    MyTripsShareTitle.RawGpx -> context.getString(R.string.my_trips_share_raw_gpx)
    MyTripsShareTitle.EditedGpx -> context.getString(R.string.my_trips_share_edited_gpx)
}
