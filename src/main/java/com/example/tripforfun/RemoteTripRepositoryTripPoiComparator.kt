/*
 * Compares RemotePoi values by orderIndex, lowest first, ignoring other fields.
 */
package com.example.tripforfun

import kotlin.comparisons.compareValues

private class RemoteTripRepositoryTripPoiComparator : Comparator<RemotePoi> {
    override fun compare(a: RemotePoi, b: RemotePoi): Int =
        compareValues(a.orderIndex, b.orderIndex)
}
