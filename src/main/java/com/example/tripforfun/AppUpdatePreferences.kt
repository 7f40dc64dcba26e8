/*
 * Shared preferences file name and key names used by the update preferences repository.
 */
package com.example.tripforfun

internal const val APP_UPDATE_PREFS = "trip_app_updates"

internal const val APP_UPDATE_AUTO_CHECK_KEY = "auto_check_on_launch"

internal const val APP_UPDATE_CHANNEL_KEY = "channel"
