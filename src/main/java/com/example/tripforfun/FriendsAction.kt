package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

// Represents one-time actions for UI handling.
sealed interface FriendsAction : MVIAction {

    // Requests the screen to display a toast.
    // Parameters:
    // - message: the message to show
    data class ShowToast(val message: FriendsMessage) : FriendsAction
}
