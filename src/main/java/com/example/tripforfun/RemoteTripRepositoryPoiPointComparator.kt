/*
 * Orders PoiPoint values by ascending orderIndex.
 */
package com.example.tripforfun

private class RemoteTripRepositoryPoiPointComparator : Comparator<PoiPoint> {
    override fun compare(a: PoiPoint, b: PoiPoint): Int {
        return compareValues(a.orderIndex, b.orderIndex)
    }
}
