package com.example.tripforfun

/**
 * One decoded polyline value: its delta and the index where reading continues.
 */
internal data class DecodedPolylineValue(
    val delta: Long,
    val nextIndex: Int
)
