package com.example.tripforfun

/** Ordena los POI por su orderIndex. */
class TripGalleryPreviewOrderComparator : Comparator<RemotePoi> {
    /**
     * Ascending; equal orderIndex returns 0, and compareValues sorts nulls first.
     */
    override fun compare(a: RemotePoi, b: RemotePoi): Int =
        compareValues(a.orderIndex, b.orderIndex)
}
