package com.example.tripforfun

/**
 * Visible only in this file; holds a segment's start and end index together.
 */
private data class FeedSegmentIndexRange(
    val startIndex: Int,
    val endIndex: Int
)
