/*
 * Names the two route shapes a trip can take: one way or round trip.
 */
package com.example.tripforfun

enum class TripShape {
    ONE_WAY,
    ROUND_TRIP,
}
