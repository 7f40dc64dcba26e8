package com.example.tripforfun

import kotlin.comparisons.compareValues

class PoiOrderComparator : Comparator<POI> {
    override fun compare(a: POI, b: POI): Int {
        // Sorts ascending by orderIndex; equal indexes give 0, keeping input order under a stable
        // sort.
        return compareValues(a.orderIndex, b.orderIndex)
    }
}
