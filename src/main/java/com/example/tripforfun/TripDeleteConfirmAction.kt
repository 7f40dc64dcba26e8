/*
 * Writes its trip into the given delete-confirmation state; this callback itself calls no delete
 * method.
 */
package com.example.tripforfun

import androidx.compose.runtime.MutableState

internal class TripDeleteConfirmAction(
    private val trip: RemoteTripSummary,
    private val deleteConfirmTrip: MutableState<RemoteTripSummary?>,
) : () -> Unit {
    override fun invoke() {
        deleteConfirmTrip.value = trip
    }
}
