/*
 * A sealed set of outcomes; only AddedToBuilder carries data, a count.
 */
package com.example.tripforfun

sealed interface TripDetailMessage {
    data object LoadFailed : TripDetailMessage
    data object NotFound : TripDetailMessage
    data class AddedToBuilder(val count: Int) : TripDetailMessage
    data object AddToBuilderFailed : TripDetailMessage
}
