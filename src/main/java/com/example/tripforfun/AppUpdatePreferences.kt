package com.example.tripforfun

/**
 * Renaming the file name or keys orphans values already stored on devices.
 */
private const val APP_UPDATE_PREFS = "trip_app_updates"

private const val APP_UPDATE_AUTO_CHECK_KEY = "auto_check_on_launch"

private const val APP_UPDATE_CHANNEL_KEY = "channel"
