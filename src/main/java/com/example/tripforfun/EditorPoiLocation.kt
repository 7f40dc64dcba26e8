package com.example.tripforfun

/** Latitude and longitude of a POI in the editor. */
data class EditorPoiLocation(
    val lat: Double,
    val lon: Double
)
