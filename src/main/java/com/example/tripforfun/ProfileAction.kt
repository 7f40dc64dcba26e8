/*
 * One-off profile screen effects for a FlowMVI store: open a share chooser for an Intent, or show
 * a toast message.
 */
package com.example.tripforfun

import android.content.Intent
import pro.respawn.flowmvi.api.MVIAction

sealed interface ProfileAction : MVIAction {
    data class LaunchShareChooser(
        val intent: Intent,
        val title: com.example.tripforfun.ProfileMessage,
    ) : ProfileAction

    data class ShowToast(val message: ProfileMessage) : ProfileAction
}
