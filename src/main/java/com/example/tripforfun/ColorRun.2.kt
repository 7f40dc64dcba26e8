package com.example.tripforfun

/** A run of consecutive gradient segments that share one color. */
data class ColorRun(
    val color: String,
    val points: MutableList<GeoPoint>,
)
