/*
 * Sorts POI points by ascending orderIndex; equal indexes compare as zero.
 */
package com.example.tripforfun

import kotlin.comparisons.compareValues

class PoiPointOrderComparator : Comparator<PoiPoint> {
    override fun compare(a: PoiPoint, b: PoiPoint): Int {
        return compareValues(a.orderIndex, b.orderIndex)
    }
}
