/*
 * Orders points by ascending orderIndex. The POI overload applies the same rule as the PoiPoint
 * comparison.
 */
package com.example.tripforfun

import kotlin.comparisons.compareValues

class PoiOrderComparator : Comparator<PoiPoint> {
    override fun compare(a: PoiPoint, b: PoiPoint) = compareValues(a.orderIndex, b.orderIndex)

    fun compare(a: POI, b: POI): Int {
        return compareValues(a.orderIndex, b.orderIndex)
    }
}
