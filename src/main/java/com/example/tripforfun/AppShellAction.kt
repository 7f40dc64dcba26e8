/*
 * Sealed root for app shell FlowMVI actions; implementers must share this module and package.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface AppShellAction : MVIAction
