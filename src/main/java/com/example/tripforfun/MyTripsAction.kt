/*
 * Defines one-off actions that the trips screen emits: launching a share chooser from an intent,
 * or showing a toast message.
 */
package com.example.tripforfun

import android.content.Intent

import pro.respawn.flowmvi.api.MVIAction

sealed interface MyTripsAction : MVIAction {
    data class LaunchShareChooser(
        val intent: Intent,
        val title: MyTripsShareTitle
    ) : MyTripsAction
    data class ShowToast(val message: MyTripsMessage) : MyTripsAction
}
