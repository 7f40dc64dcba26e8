/*
 * Keeps two My Trips settings, the auto-name toggle and the last selected content tab, in one
 * private SharedPreferences file. Reads fall back to false and TRIPS. Writes use apply(), which
 * updates the in-memory value at once and saves to disk in the background.
 */
package com.example.tripforfun

import android.content.Context
import android.content.SharedPreferences

private const val MY_TRIPS_PREFS = "trip_prefs"

internal fun myTripsPreferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(MY_TRIPS_PREFS, Context.MODE_PRIVATE)

private const val MY_TRIPS_AUTO_NAME = "auto_name"

internal fun readMyTripsAutoNameEnabled(context: Context): Boolean =
    myTripsPreferences(context).getBoolean(MY_TRIPS_AUTO_NAME, false)

internal fun writeMyTripsAutoNameEnabled(context: Context, enabled: Boolean) {
    myTripsPreferences(context).edit().putBoolean(MY_TRIPS_AUTO_NAME, enabled).apply()
}

private const val MY_TRIPS_SELECTED_TAB = "my_trips_selected_tab"

// Unknown or stale stored values fall back to the trips tab.
internal fun readMyTripsPreferredTab(context: Context): MyTripsContentTab =
    runCatching {
        // valueOf throws for a name that no longer matches a constant, and runCatching turns that
        // into TRIPS.
        MyTripsContentTab.valueOf(
            myTripsPreferences(context).getString(
                MY_TRIPS_SELECTED_TAB,
                null,
            ) ?: "TRIPS",
        )
    }.getOrDefault(MyTripsContentTab.TRIPS)

internal fun writeMyTripsPreferredTab(context: Context, tab: MyTripsContentTab) {
    // Stores the constant's name, so renaming a constant sends previously saved values to the
    // fallback.
    myTripsPreferences(context).edit().putString(MY_TRIPS_SELECTED_TAB, tab.name).apply()
}
