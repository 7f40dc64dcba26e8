package com.example.tripforfun

/**
 * The app's base-URL setting for its own backend. MainActivity sets it at start; a run on this machine points the
 * whole app at its stand-in server with the system property [API_BASE_URL_PROPERTY], which wins over that.
 */
object TripForFunRuntimeConfig {
    const val API_BASE_URL_PROPERTY = "tripforfun.apiBaseUrl"

    var apiBaseUrl: String = BuildConfig.TRIPFORFUN_API_BASE_URL
        get() = System.getProperty(API_BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: field
}
