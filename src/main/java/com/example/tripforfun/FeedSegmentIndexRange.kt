package com.example.tripforfun

/**
 * Holds a segment's start and end index together.
 */
internal data class FeedSegmentIndexRange(
    val startIndex: Int,
    val endIndex: Int
)
