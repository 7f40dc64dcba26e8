/*
 * One-time actions for the trip detail screen. The only action shows a toast message.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface TripDetailAction : MVIAction {
    data class ShowToast(val message: TripDetailMessage) : TripDetailAction
}
