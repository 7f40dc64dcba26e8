/*
 * Orders POIs by ascending orderIndex using compareValues.
 */
package com.example.tripforfun

import java.util.Comparator

internal class TripDetailLoadTripResultComparator : Comparator<POI> {
    override fun compare(a: POI, b: POI): Int = compareValues(a.orderIndex, b.orderIndex)
}
