/*
 * Lists the five kinds of source a basket item records.
 */
package com.example.tripforfun

enum class TripBasketSourceType {
    TRIP,
    SEGMENT,
    POI,
    ZONE,
    WALK_COLLECTION
}
