package com.example.tripforfun

/**
 * Sorts POIs ascending by orderIndex; equal indexes compare as 0, so stable sorts keep input
 * order.
 */
private class PoiOrderComparator : Comparator<PoiPoint> {
    override fun compare(a: PoiPoint, b: PoiPoint) = compareValues(a.orderIndex, b.orderIndex)
}
