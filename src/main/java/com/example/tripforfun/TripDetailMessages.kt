/*
 * Turns each TripDetailMessage into text from string resources of the given Context.
 */
package com.example.tripforfun

import android.content.Context

/**
 * The when needs no else branch because the interface is sealed.
 */
internal fun TripDetailMessage.localized(context: Context): String = when (this) {
    TripDetailMessage.LoadFailed -> context.getString(R.string.trip_detail_error_load_failed)
    TripDetailMessage.NotFound -> context.getString(R.string.trip_detail_not_found)
    is TripDetailMessage.AddedToBuilder -> context.getString(R.string.trip_detail_message_added_to_plan, count)
    TripDetailMessage.AddToBuilderFailed -> context.getString(R.string.trip_detail_error_add_to_plan_failed)
}
