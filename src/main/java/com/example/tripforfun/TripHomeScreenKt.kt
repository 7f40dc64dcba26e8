package com.example.tripforfun

import android.content.Context

private const val HOME_MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

private const val HOME_IDLE_INITIAL_ZOOM = 13.0

// Zoom de suivi fixe.
private const val HOME_TRACKING_ZOOM = 16.5

// ~15s d'inactivite avant de recentrer automatiquement sur la position.
private const val HOME_AUTO_CENTER_IDLE_TIMEOUT_MS = 15_000L

// Marges de camera pour que la position affichee reste bien
// au-dessus du panneau de boutons en bas d'ecran.
private const val HOME_CAMERA_TOP_PADDING_DP = 28
private const val HOME_CAMERA_BOTTOM_PADDING_DP = 248
private const val HOME_CAMERA_SIDE_PADDING_DP = 20

suspend fun generateAutoTripName(context: Context): String {
    val tripDao = AppDatabase.getInstance(context).tripDao()
    val existingTrips = tripDao.getAllTrips()
    val base = context.getString(R.string.trip_default_name_base)
    // The base is escaped and the pattern anchored, so only titles exactly "<base> N" count, even
    // if the translated base holds regex symbols.
    val pattern = Regex("^" + Regex.escape(base) + " (\\d+)$")

    // Numero suivant le plus grand "<base> N" existant, 1 s'il n'y en a aucun.
    val nextNumber = existingTrips
        .mapNotNull { trip ->
            pattern.matchEntire(trip.title)?.groupValues?.get(1)?.toIntOrNull()
        }
        .maxOrNull()
        ?.plus(1)
        ?: 1

    // Titles "<base> 2" and "<base> 7" give 8; a number too large for Int is skipped by
    // toIntOrNull.
    return context.getString(R.string.trip_default_name, nextNumber)
}
