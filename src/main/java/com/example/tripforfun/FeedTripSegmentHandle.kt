/*
 * Names which end of a selected trip segment is meant.
 */
package com.example.tripforfun

enum class FeedTripSegmentHandle {
    START,
    END,
}
