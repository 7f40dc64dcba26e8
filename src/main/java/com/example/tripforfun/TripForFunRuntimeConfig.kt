package com.example.tripforfun

/**
 * The app's base-URL setting for its own backend. MainActivity sets it at start; a run on this machine points the
 * whole app at its stand-in server with the system property [API_BASE_URL_PROPERTY], which wins over that.
 * The Android Auto map tiles follow [androidAutoTileUrlTemplate] in the same way.
 */
object TripForFunRuntimeConfig {
    const val API_BASE_URL_PROPERTY = "tripforfun.apiBaseUrl"

    var apiBaseUrl: String = BuildConfig.TRIPFORFUN_API_BASE_URL
        get() = System.getProperty(API_BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: field

    const val ANDROID_AUTO_TILE_URL_TEMPLATE_PROPERTY = "tripforfun.androidAutoTileUrlTemplate"

    /**
     * Where the car map's raster tiles come from: a `{z}/{x}/{y}` template or a tile proxy's base URL. Blank means
     * the public OpenStreetMap tiles (AndroidAutoRasterTileSource). The system property
     * [ANDROID_AUTO_TILE_URL_TEMPLATE_PROPERTY] wins over the build's value.
     */
    val androidAutoTileUrlTemplate: String
        get() = System.getProperty(ANDROID_AUTO_TILE_URL_TEMPLATE_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: BuildConfig.TRIPFORFUN_ANDROID_AUTO_TILE_URL_TEMPLATE
}
