/*
 * Defines the one-off toast action that social profile logic can emit.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface SocialProfileAction : MVIAction {
    data class ShowToast(
        val message: FriendsMessage,
    ) : SocialProfileAction
}
