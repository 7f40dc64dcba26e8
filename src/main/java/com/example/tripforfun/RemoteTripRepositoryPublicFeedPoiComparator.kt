/*
 * Orders RemotePoi values by ascending orderIndex; equal indices compare as zero.
 */
package com.example.tripforfun

import kotlin.comparisons.compareValues

private class RemoteTripRepositoryPublicFeedPoiComparator : Comparator<RemotePoi> {
    override fun compare(a: RemotePoi, b: RemotePoi): Int {
        return compareValues(a.orderIndex, b.orderIndex)
    }
}
