/*
 * Sorts PoiPoint items in ascending orderIndex order when passed to sortedWith or similar calls.
 */
package com.example.tripforfun

import kotlin.comparisons.compareValues

class PoiPointOrderIndexComparator<T> : Comparator<PoiPoint> {
    override fun compare(a: PoiPoint, b: PoiPoint): Int = compareValues(
        a.orderIndex,
        b.orderIndex
    )
}
