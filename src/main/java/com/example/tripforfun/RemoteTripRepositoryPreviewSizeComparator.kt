package com.example.tripforfun

import kotlin.comparisons.compareValues

/**
 * Orders GeoPoint lists by their size, smallest first.
 */
private class RemoteTripRepositoryPreviewSizeComparator : Comparator<List<GeoPoint>> {
    override fun compare(a: List<GeoPoint>, b: List<GeoPoint>): Int {
        return compareValues(a.size, b.size)
    }
}
