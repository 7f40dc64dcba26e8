/*
 * Maps each live-map message to its string resource and resolves the text through the given
 * Android context.
 */
package com.example.tripforfun

import android.content.Context

fun TripLiveMapMessage.localized(context: Context): String = context.getString(
    when (this) {
        TripLiveMapMessage.RefreshFailed -> R.string.trip_live_map_error_refresh_failed
        TripLiveMapMessage.StopActivePlanFailed ->
            R.string.trip_live_map_error_stop_active_plan_failed
    },
)
