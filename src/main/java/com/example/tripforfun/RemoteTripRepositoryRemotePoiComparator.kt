/*
 * Orders RemotePoi values by ascending orderIndex only.
 */
package com.example.tripforfun

private class RemoteTripRepositoryRemotePoiComparator : Comparator<RemotePoi> {
    override fun compare(a: RemotePoi, b: RemotePoi): Int {
        return compareValues(a.orderIndex, b.orderIndex)
    }
}
