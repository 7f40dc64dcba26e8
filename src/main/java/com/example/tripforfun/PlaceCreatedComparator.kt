/*
 * Orders places newest first, because b's creation time is compared against a's.
 */
package com.example.tripforfun

class PlaceCreatedComparator : Comparator<PublicPlaceFeedItem> {
    override fun compare(a: PublicPlaceFeedItem, b: PublicPlaceFeedItem): Int =
        compareValues(b.createdAtMillis, a.createdAtMillis)
}
