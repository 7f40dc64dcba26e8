/*
 * Sorts remote points of interest by ascending orderIndex.
 */
package com.example.tripforfun

class OrderIndexComparator : Comparator<RemotePoi> {
    override fun compare(a: RemotePoi, b: RemotePoi): Int =
        compareValues(a.orderIndex, b.orderIndex)
}
