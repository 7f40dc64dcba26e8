/*
 * FlowMVI action type whose single case, Authenticated, is an object.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface AuthAction : MVIAction {
    data object Authenticated : AuthAction
}
