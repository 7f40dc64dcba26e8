/*
 * Keeps one route-variant snapshot per session ID in private SharedPreferences, stored as the JSON
 * text made by encodeRouteVariant and read back through decodeRouteVariant, which yields null for
 * missing or unreadable entries.
 */
package com.example.tripforfun

import android.content.Context
import android.content.SharedPreferences

class TripArchitectRoutePreviewSnapshotPersistence(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "trip_architect_route_preview_snapshots",
        Context.MODE_PRIVATE,
    )

    fun load(sessionId: String): TripArchitectRouteVariantUi? {
        return preferences.getString(key(sessionId), null)?.let(::decodeRouteVariant)
    }

    fun save(sessionId: String, variant: TripArchitectRouteVariantUi) {
        // Routes that are too short are not stored, and any earlier snapshot for the session stays
        // as it was.
        if (variant.points.size < 2) return
        preferences.edit()
            .putString(key(sessionId), encodeRouteVariant(variant))
            .apply()
    }

    fun clear(sessionId: String) {
        preferences.edit()
            .remove(key(sessionId))
            .apply()
    }

    private fun key(sessionId: String): String =
        "route_preview_$sessionId"
}
