/*
 * Sorts POI items in ascending orderIndex order when passed to sortedWith or similar calls.
 */
package com.example.tripforfun

import kotlin.comparisons.compareValues

class PoiOrderIndexComparator<T> : Comparator<POI> {
    override fun compare(a: POI, b: POI): Int = compareValues(
        a.orderIndex,
        b.orderIndex
    )
}
